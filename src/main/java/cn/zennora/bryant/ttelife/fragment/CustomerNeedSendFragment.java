/*
 * Lists one user's orders in state 2 page by page, loading them from the shop API through Volley
 * into an OrderAdapter-backed XListView with pull-to-refresh and load-more. onActivityCreated
 * calls initData, which binds the views, reads the ids and requests page 1. The list's refresh and
 * load-more callbacks rerun a request one second later. Both request paths append to the shared
 * row list and use the shared page counter i. A placeholder layout is shown when the server
 * reports status 300 or the first request fails.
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

public class CustomerNeedSendFragment extends Fragment implements
		XListView.IXListViewListener {

	private final static String TAG = "CustomerNeedSendFragment";

	private int userId;
	/**
	 * Page number sent as PageIndex, starting at 1. onLoadMore raises it before fetching, and a
	 * failed load-more lowers it again, so that page is retried on the next attempt.
	 */
	private int i = 1;
	private XListView lv_needsend;
	private Handler mHandler;
	private SharedPreferences pref;
	private LinearLayout ll_default_need_send;

	/**
	 * Rows shown by the adapter, one map per order. Responses only add to it, and onRefresh is the
	 * only place that empties it.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private OrderAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Deferred to this callback because initData finds its views through
		// getActivity().findViewById, which sees them only after this fragment's view is attached.
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_needsend, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels requests still registered for this fragment, so no response handler updates
		// views or calls getActivity() after destruction.
		RequestManager.cancelRequest(this);
	}

	private void initData() {
		Bundle bundle = getActivity().getIntent().getExtras();
		// Requires the launching intent to carry extras; a missing "userId" gives 0.
		userId = bundle.getInt("userId");
		pref = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		lv_needsend = (XListView) getActivity().findViewById(R.id.lv_needsend);
		ll_default_need_send = (LinearLayout) getActivity().findViewById(
				R.id.ll_default_need_send);
		
		// Sent before the adapter is built. Volley delivers onResponse by posting to the main
		// thread, so the handler runs only after initData has finished and the adapter is set.
		requestVolleyData();

		adapter = new OrderAdapter(
				list, getActivity().getApplicationContext());
		lv_needsend.setAdapter(adapter);
		lv_needsend.setDividerHeight(0);
		lv_needsend.setPullLoadEnable(true);// 加载更多
		lv_needsend.setXListViewListener(this);// （监听器）

		lv_needsend.setCacheColorHint(Color.WHITE);
		lv_needsend.setHorizontalFadingEdgeEnabled(false);// 取消水平方向上的滑动渐变
		lv_needsend.setVerticalScrollBarEnabled(true);// 设置属性,滑动条随内容变化

		// Set up last. The refresh and load-more callbacks schedule their work on it, so they rely
		// on initData having run.
		mHandler = new Handler();
	}

	private void requestVolleyData() {
		
		// Shop id 0 is used when "shopId" was never saved to the default preferences.
		int shopId = pref.getInt("shopId", 0);
		String PATH = "http://api.shop.example/Api/AdminCustomer/GetOrderByState?ShopId=" + shopId + "&UserId=" + userId
				+ "&State=2&PageIndex=" + i
				+ "&PageSize=20&eToken=YOUR_E_TOKEN";
		JsonObjectRequest jsonRequest = new JsonObjectRequest(
				Request.Method.GET, PATH, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						String orderNo;
						String createTime;
						String[] creatTime;
						String productName;
						String buyCount;
						String payPrice;
						String url;
						String str1;
						String str2;
						int trasferState;
						try {
							// Status 300 means no orders: the placeholder is shown and no rows are
							// added.
							if (response.getInt("Status") == 300) {
								ll_default_need_send.setVisibility(View.VISIBLE);
							} else {
								ll_default_need_send.setVisibility(View.GONE);

								// A missing "Result" raises JSONException, which is caught below
								// and only printed.
								JSONArray array = response.getJSONArray("Result");
								for (int j = 0; j < array.length(); j++) {
									JSONObject alObject = array.getJSONObject(j);
									orderNo = alObject.optString("OrderNo");
									productName = alObject.optString("ProductName");
									buyCount = alObject.optString("BuyCount");
									payPrice = alObject.optString("PayPrice");
									url = "http://img.shop.example/" + alObject.optString("Url");
									createTime = alObject.optString("CreateTime");
									creatTime = createTime.split("T");
									str1 = creatTime[0];
									// Expects CreateTime to hold a 'T' with at least eight
									// characters after it. From "YYYY-MM-DDThh:mm:ss.fff", str1
									// takes the date part and str2 the first eight time
									// characters, "hh:mm:ss".
									str2 = creatTime[1].substring(0, 8);
									trasferState = alObject.optInt("TrasferState");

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
								// Redraws the list. A new click listener is then attached after
								// every successful response, indexing into the same shared list.
								adapter.notifyDataSetChanged();
								
								lv_needsend.setOnItemClickListener(new AdapterView.OnItemClickListener(){

									@Override
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
										// Position 0 is skipped, and the others are shifted down
										// by one, so a tap at position 1 opens the first stored
										// order.
										if(position>=1){
											String orderNo = list.get(position-1).get("orderNo").toString();
											Intent intent=new Intent();
								            intent.putExtra("orderNo", orderNo);
								            // OrderDetailActivity receives the order number as the
								            // "orderNo" extra.
								            intent.setClass(getActivity().getApplicationContext(),OrderDetailActivity.class);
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
						// On a failed first request the placeholder is shown, and any existing
						// rows remain.
						ll_default_need_send.setVisibility(View.VISIBLE);
					}
				});

		RequestManager.addRequest(jsonRequest, this);
	}
	
	/**
	 * Load-more request for page i. It skips the Status check and the placeholder, and on error it
	 * only decrements i.
	 */
	private void requestVolleyDataLoad() {
		
		int shopId = pref.getInt("shopId", 0);
		String PATH = "http://api.shop.example/Api/AdminCustomer/GetOrderByState?ShopId=" + shopId + "&UserId=" + userId
				+ "&State=2&PageIndex=" + i
				+ "&PageSize=20&eToken=YOUR_E_TOKEN";
		JsonObjectRequest jsonRequest = new JsonObjectRequest(
				Request.Method.GET, PATH, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						String orderNo;
						String createTime;
						String[] creatTime;
						String productName;
						String buyCount;
						String payPrice;
						String url;
						String str1;
						String str2;
						int trasferState;
						try {
								JSONArray array = response.getJSONArray("Result");
								for (int j = 0; j < array.length(); j++) {
									JSONObject alObject = array.getJSONObject(j);
									orderNo = alObject.optString("OrderNo");
									productName = alObject.optString("ProductName");
									buyCount = alObject.optString("BuyCount");
									payPrice = alObject.optString("PayPrice");
									url = "http://img.shop.example/" + alObject.optString("Url");
									createTime = alObject.optString("CreateTime");
									creatTime = createTime.split("T");
									str1 = creatTime[0];
									str2 = creatTime[1].substring(0, 8);
									trasferState = alObject.optInt("TrasferState");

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
								
								lv_needsend.setOnItemClickListener(new AdapterView.OnItemClickListener(){

									@Override
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
										if(position>=1){
											String orderNo = list.get(position-1).get("orderNo").toString();
											Intent intent=new Intent();
								            intent.putExtra("orderNo", orderNo);
								            intent.setClass(getActivity().getApplicationContext(),OrderDetailActivity.class);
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
						// Reverts the increment from onLoadMore; after page 2 fails, i is 1 again
						// and the next load-more requests page 2.
						i--;
					}
				});

		RequestManager.addRequest(jsonRequest, this);
	}

	@Override
	public void onRefresh() {
		// One second later it cancels pending requests, clears and redraws the list, resets i to 1
		// and fetches again. onLoad stops the indicators right away rather than on response.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				RequestManager.cancelRequest(CustomerNeedSendFragment.this);
				list.clear();
				adapter.notifyDataSetChanged();
				i = 1;
				requestVolleyData();
				onLoad();
			}
		}, 1000);

	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Incremented before the request so the URL carries the new page; starting from 1,
				// the first load-more fetches page 2.
				i++;
				requestVolleyDataLoad();
				onLoad();
			}
		}, 1000);
	}

	private void onLoad() {
		// Stops both the refresh and the load-more indicators and labels the refresh time "刚刚"
		// ("just now").
		lv_needsend.stopRefresh();
		lv_needsend.stopLoadMore();
		lv_needsend.setRefreshTime("刚刚");
	}

}
