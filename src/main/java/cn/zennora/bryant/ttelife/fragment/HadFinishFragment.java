/*
 * Shows a paged, pull-to-refresh list of orders for the stored shop, requested with the State=5
 * filter. Unlike the closed-orders screen, it sets up the views and fetches the first page only
 * once, in onActivityCreated, so returning to the fragment does not reload it. requestVolleyData
 * handles the first page and placeholder, and requestVolleyDataLoad appends later pages. Both
 * convert each JSON order into a map with identical keys, append it to the shared list and install
 * the item-click handler. Pull-down clears and reloads page 1, and pull-up advances the page
 * counter. Requests are keyed by this fragment so they can be cancelled on refresh and destroy.
 */
package cn.zennora.bryant.ttelife.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import cn.zennora.bryant.ttelife.OrderDetailActivity;
import cn.zennora.bryant.ttelife.R;
import cn.zennora.bryant.ttelife.adapter.OrderAdapter;
import cn.zennora.bryant.ttelife.application.RequestManager;
import cn.zennora.bryant.ttelife.utils.TtelifeLog;
import cn.zennora.bryant.ttelife.xlistview.XListView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *已完成界面
 */
public class HadFinishFragment extends Fragment implements XListView.IXListViewListener{

	 protected static final String TAG = "HadFinishFragment";
	 private SharedPreferences pref;
	 /**
	  * Rows behind the adapter; the response handlers append to it, refresh clears it, and clicks
	  * map a row position to an entry here.
	  */
	 private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	 private OrderAdapter adapter;
	 private XListView lv_hadfinish;
	 private Handler mHandler;
	 private LinearLayout ll_default_finish;
	 /**
	  * Page number sent as PageIndex, starting at 1; onLoadMore raises it and a failed page load
	  * lowers it back.
	  */
	 private int i = 1;
	 
	 
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	}
	 
	 @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		 super.onActivityCreated(savedInstanceState);
		 // Setup runs here rather than in onCreateView because initData finds the list views
		 // through the activity, which needs the fragment's view to be attached.
		 initData();
	}
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_hadfinish, null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the pending requests added with this fragment as their key, so no response
		// touches the views afterwards.
		RequestManager.cancelRequest(this);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	 
	 private void initData() {
		 pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		 // The adapter wraps the same list object for the fragment's lifetime, so clearing or
		 // appending to list followed by notifyDataSetChanged is enough to update the display.
		 adapter = new OrderAdapter(list, getActivity().getApplicationContext());
		 lv_hadfinish = (XListView) getActivity().findViewById(R.id.lv_hadfinish);
		 ll_default_finish = (LinearLayout) getActivity().findViewById(R.id.ll_default_finish);
		 lv_hadfinish.setAdapter(adapter);
		 lv_hadfinish.setDividerHeight(0);
		 lv_hadfinish.setPullLoadEnable(true);
		 lv_hadfinish.setXListViewListener(this);
		 lv_hadfinish.setCacheColorHint(Color.WHITE);
		 lv_hadfinish.setHorizontalFadingEdgeEnabled(false);
		 lv_hadfinish.setVerticalScrollBarEnabled(true);
		 mHandler = new Handler();

		 // The only automatic first-page fetch; later reloads come only from pull-down.
		 requestVolleyData();
	 }

	 @Override
	public void onResume() {
		// Nothing is reloaded on resume, so orders finished elsewhere appear only after a
		// pull-down refresh.
		super.onResume();
	}
	 
	 
	 private void requestVolleyData(){
		 // shopId falls back to 0 when none has been stored.
		 int shopId = pref.getInt("shopId", 0);
		 final String PATH = "http://api.shop.example/api/AdminOrder/GetOrderByState?ShopId="+shopId+"&State=5&PageIndex="+i+"&PageSize=20&eToken=YOUR_E_TOKEN";
		 JsonObjectRequest objectRequest = new JsonObjectRequest(Method.GET, PATH, null,
				 new Response.Listener<JSONObject>() {
			 @Override
			 public void onResponse(JSONObject response) {
				 try {
					 // Logs the whole raw response under this fragment's tag.
					 TtelifeLog.i(TAG, "已完成界面:"+response.toString());
					 
					 // isNull(0) is true for an empty Result array as well as for a null first
					 // entry, so both show the placeholder and skip the row building and click
					 // wiring.
					 if (response.getJSONArray("Result").isNull(0)) {
						 ll_default_finish.setVisibility(View.VISIBLE);
					 }else {
						 ll_default_finish.setVisibility(View.GONE);
						 JSONArray array = response.getJSONArray("Result");
						 for (int i = 0; i < array.length(); i++) {
							 JSONObject jsonObject = array.getJSONObject(i);
							 String orderNo = jsonObject.optString("OrderNo");
							 String productName = jsonObject.optString("ProductName");
							 String buyCount = jsonObject.optString("BuyCount");
							 String payPrice = jsonObject.optString("PayPrice");
							 // optString returns "" for a missing key, so a missing Url leaves
							 // only the image host prefix.
							 String url = "http://img.shop.example/"+jsonObject.optString("Url");
							 String createTime = jsonObject.optString("CreateTime");
							 // Splits at "T": "YYYY-MM-DDThh:mm:ss.fff" becomes str1 "YYYY-MM-DD"
							 // and str2 "hh:mm:ss", the first eight characters of the time part.
							 String[] str = createTime.split("T");
							 String str1 = str[0];
							 String str2 = str[1].substring(0, 8);
							 // optInt returns 0 when TrasferState is missing or not numeric.
							 int trasferState = jsonObject.optInt("TrasferState");

							 Map<String, Object> map = new HashMap<String, Object>();
							 map.put("orderNo", orderNo);
							 map.put("productName", productName);
							 map.put("buyCount", buyCount);
							 map.put("payPrice", payPrice);
							 map.put("url", url);
							 map.put("trasferState", trasferState);
							 map.put("createTime", createTime);
							 map.put("str1", str1);
							 map.put("str2", str2);

							 list.add(map);
						 }
						 adapter.notifyDataSetChanged();

						 // Replaces the listener on each successful load; it reads list at click
						 // time, so newly appended rows open correctly.
						 lv_hadfinish.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							 @Override
							 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								 // Positions are one ahead of list indexes: position 0 does
								 // nothing, and position 1 opens list.get(0).
								 if (position>=1) {
									 String orderNo = list.get(position-1).get("orderNo").toString();
									 Intent intent = new Intent();
									 intent.putExtra("orderNo", orderNo);
									 intent.setClass(getActivity().getApplicationContext(), OrderDetailActivity.class);
									 startActivity(intent);
								 }
							 }
						 });
					 }
				 } catch (JSONException e) {
					 e.printStackTrace();
				 }
			 }
		 }, new Response.ErrorListener() {
			 @Override
			 public void onErrorResponse(VolleyError error) {
				 // A failed first-page load shows the placeholder without clearing rows already
				 // present.
				 ll_default_finish.setVisibility(View.VISIBLE);
			 }
		 });

		 RequestManager.addRequest(objectRequest, this);
	 }


	 private void requestVolleyDataLoad(){
		 int shopId = pref.getInt("shopId", 0);
		 final String PATH = "http://api.shop.example/api/AdminOrder/GetOrderByState?ShopId="+shopId+"&State=5&PageIndex="+i+"&PageSize=20&eToken=YOUR_E_TOKEN";
		 JsonObjectRequest objectRequest = new JsonObjectRequest(Method.GET, PATH, null,
				 new Response.Listener<JSONObject>() {
			 @Override
			 public void onResponse(JSONObject response) {
				 try {
					 TtelifeLog.i(TAG, "已完成界面:"+response.toString());
					 // No empty-page check here, so a page with no results leaves list and the
					 // placeholder unchanged.
					 JSONArray array = response.getJSONArray("Result");
					 for (int i = 0; i < array.length(); i++) {
						 JSONObject jsonObject = array.getJSONObject(i);
						 String orderNo = jsonObject.optString("OrderNo");
						 String productName = jsonObject.optString("ProductName");
						 String buyCount = jsonObject.optString("BuyCount");
						 String payPrice = jsonObject.optString("PayPrice");
						 String url = "http://img.shop.example/"+jsonObject.optString("Url");
						 String createTime = jsonObject.optString("CreateTime");
						 String[] str = createTime.split("T");
						 String str1 = str[0];
						 String str2 = str[1].substring(0, 8);
						 int trasferState = jsonObject.optInt("TrasferState");

						 Map<String, Object> map = new HashMap<String, Object>();
						 map.put("orderNo", orderNo);
						 map.put("productName", productName);
						 map.put("buyCount", buyCount);
						 map.put("payPrice", payPrice);
						 map.put("url", url);
						 map.put("trasferState", trasferState);
						 map.put("createTime", createTime);
						 map.put("str1", str1);
						 map.put("str2", str2);

						 list.add(map);
					 }
					 adapter.notifyDataSetChanged();

					 // Installs the same click handler as the first-page path, so clicks work
					 // whichever request has completed.
					 lv_hadfinish.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						 @Override
						 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							 if (position>=1) {
								 String orderNo = list.get(position-1).get("orderNo").toString();
								 Intent intent = new Intent();
								 intent.putExtra("orderNo", orderNo);
								 intent.setClass(getActivity().getApplicationContext(), OrderDetailActivity.class);
								 startActivity(intent);
							 }
						 }
					 });
				 } catch (JSONException e) {
					 e.printStackTrace();
				 }
			 }
		 }, new Response.ErrorListener() {
			 @Override
			 public void onErrorResponse(VolleyError error) {
				 // Reverts the page counter, so the next pull-up retries the page that failed
				 // instead of skipping it.
				 i--;
			 }
		 });

		 RequestManager.addRequest(objectRequest, this);
	 }

	@Override
	public void onRefresh() {
		// The reload starts 1000 ms after the pull-down gesture.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Cancel before clearing so a late page response cannot put old rows back into the
				// emptied list.
				RequestManager.cancelRequest(HadFinishFragment.this);
				list.clear();
				adapter.notifyDataSetChanged();
				// Reset the page before fetching, because requestVolleyData reads i when it builds
				// its URL.
				i = 1;
				requestVolleyData();
				// Stops the indicators right after queuing, not when the response arrives.
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				
				// Raised before the request so the URL asks for the following page, for example
				// page 2 after the first load.
				i = i+1;
				requestVolleyDataLoad();
				onLoad();
			}
		}, 1000);
	}

	/**
	 * Shared by refresh and load-more: stops both indicators and sets the fixed refresh-time
	 * label.
	 */
	private void onLoad() {
		lv_hadfinish.stopRefresh();
		lv_hadfinish.stopLoadMore();
		lv_hadfinish.setRefreshTime("刚刚");
	}

}
