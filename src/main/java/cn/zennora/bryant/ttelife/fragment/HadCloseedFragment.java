/*
 * Shows a paged, pull-to-refresh list of orders for the stored shop, requested with the State=-1
 * filter. Each onResume empties the shared list, resets the page to 1, fetches the first page and
 * rewires the list view with a new adapter. Pull-down clears the list and fetches page 1 again,
 * and pull-up fetches the next page and appends it. Both fetch methods turn each JSON order into a
 * map with the same keys and append it to list, which the adapter displays. Requests are
 * registered with this fragment so that refresh and onDestroy can cancel them.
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
 * 已关闭的界面
 */
public class HadCloseedFragment extends Fragment implements XListView.IXListViewListener{
	private static final String TAG = "AllOrderFragment";
	/**
	 * Rows behind the adapter, one map per order with the keys written by the response handlers;
	 * item clicks index into it by position.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	private OrderAdapter adapter;
	private XListView lv_needclosed;
	private Handler mHandler;
	private SharedPreferences pref;
	private LinearLayout ll_default_had_closed;
	/**
	 * Page number sent as PageIndex, starting at 1; load-more raises it before requesting, and a
	 * failed load-more lowers it again.
	 */
	private int i = 1;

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
	public void onDestroy() {
		super.onDestroy();
		// Cancels the requests added with this fragment as their key, so their callbacks do not
		// run against views of a destroyed fragment.
		RequestManager.cancelRequest(this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_needclosed, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void initData() {
		// Only the preferences are set up here; the views, adapter and listeners are wired in
		// onResume.
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Resetting on every resume means returning to this screen shows a fresh first page
		// instead of adding the same rows again.
		list.clear();
		i = 1;
		requestVolleyData();
		// Builds a new adapter over the same list on each resume; the response handlers notify
		// whichever adapter is current when they run.
		adapter = new OrderAdapter(list, getActivity().getApplicationContext());
		lv_needclosed = (XListView) getActivity().findViewById(R.id.lv_needclosed);
		ll_default_had_closed = (LinearLayout) getActivity().findViewById(R.id.ll_default_had_closed);
		lv_needclosed.setAdapter(adapter);
		lv_needclosed.setDividerHeight(0);
		lv_needclosed.setPullLoadEnable(true);
		lv_needclosed.setXListViewListener(this);
		lv_needclosed.setCacheColorHint(Color.WHITE);
		lv_needclosed.setHorizontalFadingEdgeEnabled(false);
		lv_needclosed.setVerticalScrollBarEnabled(true);
		mHandler = new Handler();

		lv_needclosed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions are one ahead of list indexes, so position 0 is ignored and
				// position 3 opens list.get(2).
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

	private void requestVolleyData(){
		// shopId falls back to 0 when none has been stored.
		int shopId = pref.getInt("shopId", 0);
		final String PATH = "http://api.shop.example/api/AdminOrder/GetOrderByState?ShopId="+shopId+"&State=-1&PageIndex="+i+"&PageSize=20&eToken=YOUR_E_TOKEN";
		JsonObjectRequest objectRequest = new JsonObjectRequest(Method.GET, PATH, null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// isNull(0) is true both for an empty Result array and for a null first
					// element, so either case shows the empty placeholder and adds no rows.
					if (response.getJSONArray("Result").isNull(0)) {
						ll_default_had_closed.setVisibility(View.VISIBLE);
					}else {
						ll_default_had_closed.setVisibility(View.GONE);
						JSONArray array = response.getJSONArray("Result");
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = array.getJSONObject(i);
							// optString gives "" for a missing key, so an order without Url ends
							// up with only the image host prefix as its url.
							String orderNo = jsonObject.optString("OrderNo");
							String productName = jsonObject.optString("ProductName");
							String buyCount = jsonObject.optString("BuyCount");
							String payPrice = jsonObject.optString("PayPrice");
							String url = "http://img.shop.example/"+jsonObject.optString("Url");
							String createTime = jsonObject.optString("CreateTime");
							// Splits the timestamp at "T": "YYYY-MM-DDThh:mm:ss.fff" gives str1
							// "YYYY-MM-DD" and str2 "hh:mm:ss", the first eight characters after
							// the T.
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
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the placeholder is shown, but rows already in list are kept.
				ll_default_had_closed.setVisibility(View.VISIBLE);
			}
		});

		RequestManager.addRequest(objectRequest, this);
	}

	private void requestVolleyDataLoad(){
		int shopId = pref.getInt("shopId", 0);
		final String PATH = "http://api.shop.example/api/AdminOrder/GetOrderByState?ShopId="+shopId+"&State=-1&PageIndex="+i+"&PageSize=20&eToken=YOUR_E_TOKEN";
		JsonObjectRequest objectRequest = new JsonObjectRequest(Method.GET, PATH, null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Unlike the first-page fetch, there is no placeholder check, so an empty page
					// appends nothing and leaves the placeholder as it was.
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
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Undoes the increment made in onLoadMore, so the next pull-up requests the same
				// page again.
				i--;
			}
		});

		RequestManager.addRequest(objectRequest, this);
	}

	@Override
	public void onRefresh() {

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Cancelling first stops a pending page response from appending its rows after the
				// list has been cleared.
				RequestManager.cancelRequest(HadCloseedFragment.this);
				list.clear();
				adapter.notifyDataSetChanged();
				i = 1;
				requestVolleyData();
				// Runs as soon as the request is queued, so the indicators stop before the data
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

				// The page is raised before the request because requestVolleyDataLoad reads i when
				// it builds its URL.
				i = i+1;
				requestVolleyDataLoad();
				onLoad();
			}
		}, 1000);
	}

	/**
	 * Stops both the refresh and the load-more indicators and sets the fixed refresh-time label.
	 */
	private void onLoad() {
		lv_needclosed.stopRefresh();
		lv_needclosed.stopLoadMore();
		lv_needclosed.setRefreshTime("刚刚");
	}

}
