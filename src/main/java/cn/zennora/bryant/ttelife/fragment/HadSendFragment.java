/*
 * Shows a paged list of a shop's orders with State=3 and opens an order's detail screen when a row
 * is tapped. Each onResume clears the shared list, resets pageIndex to 1 and requests page one.
 * Pull-to-refresh does the same after a one-second delay, while load-more raises pageIndex and
 * requests the next page of 20. Both request methods parse the JSON Result array into maps that
 * they append to list, the same list OrderAdapter reads, and then notify the adapter. The shop id
 * comes from default shared preferences, so pref must be set in onActivityCreated before onResume
 * builds any request.
 */
package cn.zennora.bryant.ttelife.fragment;

import android.content.BroadcastReceiver;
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

import com.android.volley.Request;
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

public class HadSendFragment extends Fragment implements XListView.IXListViewListener {
	private static final String TAG = "AllOrderFragment";
	private BroadcastReceiver receiver;
	/**
	 * Rows behind the adapter, each map holding one order's fields under the keys the adapter and
	 * click handler read, such as orderNo. Cleared on resume and refresh, and appended to by both
	 * request callbacks.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	private OrderAdapter adapter;
	private XListView lv_hadsend;
	private Handler mHandler;
	/**
	 * 1-based page number sent as PageIndex. It is reset to 1 on resume and refresh, raised by
	 * load-more, and lowered again if that load fails.
	 */
	private int pageIndex=1;
	private SharedPreferences pref;
	private LinearLayout ll_default_had_send;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}
	@Override
	public void onPause() {
		super.onPause();
		TtelifeLog.i(TAG, "onPause");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_hadsend, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the requests registered under this fragment through addRequest, so their
		// callbacks stop reaching these views.
		RequestManager.cancelRequest(this);
	}

	private void initData() {
		// Must run before onResume, because requestVolleyData reads shopId from pref.
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		
		TtelifeLog.i(TAG, "onResume");
		// Every resume starts over from page one, so coming back from OrderDetailActivity reloads
		// the list instead of appending the same orders again.
		list.clear();
		pageIndex = 1;
		// The request is only queued here; its callback uses adapter, which is created on the next
		// line.
		requestVolleyData();
		adapter = new OrderAdapter(list, getActivity().getApplicationContext());
		
		// Views are found through the activity and rebound on every resume, along with a fresh
		// adapter and handler.
		lv_hadsend = (XListView) getActivity().findViewById(R.id.lv_hadsend);
		ll_default_had_send = (LinearLayout) getActivity().findViewById(R.id.ll_default_had_send);
		lv_hadsend.setAdapter(adapter);
		lv_hadsend.setDividerHeight(0);
		lv_hadsend.setPullLoadEnable(true);
		lv_hadsend.setXListViewListener(this);
		lv_hadsend.setCacheColorHint(Color.WHITE);
		lv_hadsend.setHorizontalFadingEdgeEnabled(false);
		lv_hadsend.setVerticalScrollBarEnabled(true);
		mHandler = new Handler();
	    	
		lv_hadsend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the list header
				if(position>=1)
				{
					// Shifts by one so that a tap at position 1 reads list index 0; the orderNo
					// string is handed to OrderDetailActivity as an extra.
					String orderNo = list.get(position-1).get("orderNo").toString();
					Intent intent = new Intent();
					intent.putExtra("orderNo", orderNo);
					intent.setClass(getActivity().getApplicationContext(), OrderDetailActivity.class);
					startActivity(intent);
				}
			}
		});
		
	}

	private void requestVolleyData() {
		// shopId is 0 when none is stored. State=3 selects which orders this list shows, and
		// PageSize=20 fixes the page length that load-more steps through.
		final int shopId = pref.getInt("shopId", 0);
		final String PATH = "http://api.store.example/api/AdminOrder/GetOrderByState?ShopId="
				+ shopId
				+ "&State=3&PageIndex="
				+ pageIndex
				+ "&PageSize=20&eToken=YOUR_ETOKEN";

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, PATH, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						JSONArray ja;
						try {
							// isNull(0) is true both for an empty Result and for a null first
							// element. For example, Result [] shows the empty-state layout and
							// adds no rows.
							if(!response.getJSONArray("Result").isNull(0)){
							ll_default_had_send.setVisibility(View.GONE);
							ja = response.getJSONArray("Result");
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jsonObject = ja.getJSONObject(i);
								String orderNo = jsonObject.optString("OrderNo");
								String productName = jsonObject.optString("ProductName");
								String buyCount = jsonObject.optString("BuyCount");
								String payPrice = jsonObject.optString("PayPrice");
								String url = "http://media.store.example/" + jsonObject.optString("Url");
								String createTime = jsonObject.optString("CreateTime");
								// CreateTime is split at 'T' into a date part (str1) and a time
								// part cut to its first eight characters, so '12:34:56.789'
								// becomes '12:34:56' in str2.
								String[] creatTime = createTime.split("T");
								String str1 = creatTime[0];
								String str2 = creatTime[1];
								str2 = str2.substring(0, 8);
								// optInt yields 0 when TrasferState is absent or not numeric.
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
							// 重新绑定数据源
							adapter.notifyDataSetChanged();
							}else{
								ll_default_had_send.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed first-page request shows the empty-state layout over the
						// already cleared list.
						ll_default_had_send.setVisibility(View.VISIBLE);
					}

				});
		RequestManager.addRequest(jsonObjectRequest, this);
	}
	/**
	 * Uses the same query and parsing as requestVolleyData for the page in pageIndex. It never
	 * toggles the empty-state layout, so an empty later page simply adds no rows.
	 */
	private void requestVolleyDataLoad() {
		final int shopId = pref.getInt("shopId", 0);
		final String PATH = "http://api.store.example/api/AdminOrder/GetOrderByState?ShopId="
				+ shopId
				+ "&State=3&PageIndex="
				+ pageIndex
				+ "&PageSize=20&eToken=YOUR_ETOKEN";

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, PATH, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						JSONArray ja;
						try {
							
							ja = response.getJSONArray("Result");
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jsonObject = ja.getJSONObject(i);
								String orderNo = jsonObject.optString("OrderNo");
								String productName = jsonObject.optString("ProductName");
								String buyCount = jsonObject.optString("BuyCount");
								String payPrice = jsonObject.optString("PayPrice");
								String url = "http://media.store.example/" + jsonObject.optString("Url");
								String createTime = jsonObject.optString("CreateTime");
								String[] creatTime = createTime.split("T");
								String str1 = creatTime[0];
								String str2 = creatTime[1].substring(0, 8);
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
							// 重新绑定数据源
							adapter.notifyDataSetChanged();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Undoes the increment from onLoadMore, so the next pull retries the same
						// page; a failed page 3 leaves pageIndex at 2.
						pageIndex--;
					}

				});
		RequestManager.addRequest(jsonObjectRequest, this);
	}

	@Override
	public void onRefresh() {
		// Runs on the handler created in onResume, after a one-second delay.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Drops pending page responses first, so older results are not appended after the
				// clear.
				RequestManager.cancelRequest(HadSendFragment.this);
				list.clear();
				adapter.notifyDataSetChanged();
				pageIndex = 1;
				requestVolleyData();
				// Stops both indicators as soon as the request is queued, not when its response
				// arrives.
				onLoad();
			}
		}, 1000);
	}
	
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Incremented before the request so the URL carries the next page.
				pageIndex++;
				requestVolleyDataLoad();
				onLoad();
			}
		}, 1000);
	}

	private void onLoad() {
		lv_hadsend.stopRefresh();
		lv_hadsend.stopLoadMore();
		lv_hadsend.setRefreshTime("刚刚");
	}
}
