/*
 * Shows a shop customer's orders, requested with State=5 and a page of 20 at a time, in a
 * pull-to-refresh XListView. initData runs once the activity is created: it reads userId from the
 * activity intent and shopId from default shared preferences, queues the first-page request, and
 * binds an OrderAdapter over the shared list. Each element of the JSON Result array becomes a Map
 * that is appended to that list, and tapping a row opens OrderDetailActivity with that row's order
 * number. Refresh and load-more come through the XListView listener and run one second later on
 * mHandler, after changing the page counter i.
 */
package cn.zennora.bryant.ttelife.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * 已完成
 */
public class CustomerHadFinishFragment extends Fragment implements XListView.IXListViewListener {

	private static final String TAG = "CustomerHadFinishFragment";
	/**
	 * The same list object is handed to OrderAdapter, so appending to it or clearing it, followed
	 * by notifyDataSetChanged, is what updates the screen.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private XListView lv_hadfinish;
	private OrderAdapter adapter; // 自定义的adapter
	private Handler mHandler; // 用于延迟刷新和加载
	/**
	 * The page number is sent as PageIndex and starts at 1. onRefresh resets it, onLoadMore
	 * increments it, and a failed load-more decrements it again.
	 */
	private int i = 1;// 设置页数
	private SharedPreferences pref; // 取出shopId
	private int userId;
	private LinearLayout ll_default_finish; // 默认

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_hadfinish, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RequestManager.cancelRequest(this);
	}

	private void initData() {
		// 获取传过来的userId
		Bundle extras = getActivity().getIntent().getExtras();
		// Bundle.getInt returns 0 when the intent carries no userId extra, and that 0 then goes
		// into every request URL.
		userId = extras.getInt("userId");

		pref = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		lv_hadfinish = (XListView) getActivity().findViewById(R.id.lv_hadfinish);

		ll_default_finish = (LinearLayout) getActivity().findViewById(
				R.id.ll_default_finish);
		// The request is queued before the adapter exists. Volley delivers responses on the main
		// thread, and that cannot happen until this method returns, so adapter is already set when
		// onResponse calls notifyDataSetChanged.
		requestVolleyData();
		adapter = new OrderAdapter(list, getActivity().getApplicationContext());
		lv_hadfinish.setAdapter(adapter);
		// 去掉横线
		lv_hadfinish.setDividerHeight(0);

		lv_hadfinish.setPullLoadEnable(true);
		lv_hadfinish.setXListViewListener(this);
		lv_hadfinish.setCacheColorHint(-1);
		lv_hadfinish.setHorizontalFadingEdgeEnabled(false);
		lv_hadfinish.setVerticalScrollBarEnabled(true);
		mHandler = new Handler();
	}

	private void requestVolleyData() {
		// If no shopId preference is stored, 0 is used.
		int shopId = pref.getInt("shopId", 0);
		String PATH = "http://api.shop.example/Api/AdminCustomer/GetOrderByState?ShopId="
				+ shopId + "&UserId=" + userId
				+ "&State=5&PageIndex=" + i + "&PageSize=20&eToken=YOUR_E_TOKEN";

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				PATH, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					int status = response.getInt("Status");
					// Only Status 300 shows the empty-state layout. Any other value hides that
					// layout and reads the Result array.
					if (status != 300) {
						ll_default_finish.setVisibility(View.GONE);
						JSONArray jsonArray = response.getJSONArray("Result");
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject obj = jsonArray.getJSONObject(j);
							String orderNo = obj.optString("OrderNo"); // 订单号
							String productName = obj.optString("ProductName"); // 商品名
							String buyCount = obj.optString("BuyCount"); // 数量
							String payPrice = obj.optString("PayPrice"); // 支付价格
							String url = "http://img.shop.example/"
									+ obj.optString("Url"); // 商品图片
							String createTime = obj.optString("CreateTime"); // 创建时间
							// CreateTime is cut at T into the date part, kept as str1, and the
							// time part. For a time part of 12:34:56.789, substring(0, 8) keeps
							// 12:34:56 as str2.
							String[] ct = createTime.split("T");
							String str1 = ct[0]; // 年月日
							String str = ct[1];
							String str2 = str.substring(0, 8); // 时分秒
							int trasferState = obj.optInt("TrasferState"); // 状态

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
							// Rows are appended and never replace earlier ones, so a later page
							// lands below the pages before it until onRefresh clears the list.
							list.add(map);
						}
						adapter.notifyDataSetChanged();
						lv_hadfinish
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										// Position 0 does nothing, and position p maps to list
										// index p - 1. For example, a tap at position 3 opens the
										// order stored in list.get(2).
										if (position >= 1) {
											// 获取HashMap中key值的字符串类型 orderNo
											String orderNo = list
													.get(position - 1)
													.get("orderNo").toString();
											Intent intent = new Intent();
											intent.putExtra("orderNo", orderNo); // 传到下一个Activity中去
											intent.setClass(
													getActivity()
															.getApplicationContext(),
													OrderDetailActivity.class);
											startActivity(intent);
										}
									}
								});
					}
					else{
						ll_default_finish.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ll_default_finish.setVisibility(View.VISIBLE);
			}
		});
		RequestManager.addRequest(request, this);
	}

	private void requestVolleyDataLoad() {
		int shopId = pref.getInt("shopId", 0);
		String PATH = "http://api.shop.example/Api/AdminCustomer/GetOrderByState?ShopId="
				+ shopId + "&UserId=" + userId
				+ "&State=5&PageIndex=" + i + "&PageSize=20&eToken=YOUR_E_TOKEN";

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				PATH, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Unlike the first-page path, this path does not check Status and leaves the
					// empty-state layout as it is; rows go straight from Result into the list.
					JSONArray jsonArray = response.getJSONArray("Result");
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject obj = jsonArray.getJSONObject(j);
						String orderNo = obj.optString("OrderNo"); // 订单号
						String productName = obj.optString("ProductName"); // 商品名
						String buyCount = obj.optString("BuyCount"); // 数量
						String payPrice = obj.optString("PayPrice"); // 支付价格
						String url = "http://img.shop.example/"
								+ obj.optString("Url"); // 商品图片
						String createTime = obj.optString("CreateTime"); // 创建时间
						String[] ct = createTime.split("T");
						String str1 = ct[0]; // 年月日
						String str = ct[1];
						String str2 = str.substring(0, 8); // 时分秒
						int trasferState = obj.optInt("TrasferState"); // 状态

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
					lv_hadfinish
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
														View view, int position, long id) {
									if (position >= 1) {
										// 获取HashMap中key值的字符串类型 orderNo
										String orderNo = list
												.get(position - 1)
												.get("orderNo").toString();
										Intent intent = new Intent();
										intent.putExtra("orderNo", orderNo); // 传到下一个Activity中去
										intent.setClass(
												getActivity()
														.getApplicationContext(),
												OrderDetailActivity.class);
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
				// This undoes the increment made in onLoadMore. If page 3 fails, i returns to 2,
				// and the next pull-up asks for page 3 again.
				i--;
			}
		});
		RequestManager.addRequest(request, this);
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The refresh cancels queued requests, empties and redraws the list, and then
				// resets i to 1. The reset must come before requestVolleyData, because the URL
				// reads i when it is built.
				RequestManager.cancelRequest(CustomerHadFinishFragment.this);
				list.clear();
				adapter.notifyDataSetChanged();
				i = 1;
				requestVolleyData();
				// onLoad runs as soon as the request is queued rather than when its response
				// arrives, so the indicator closes while page 1 may still be loading.
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				i++;
				requestVolleyDataLoad();
				onLoad();
			}
		}, 1000);
	}

	/**
	 * 停止刷新，显示刷新时间
	 */
	private void onLoad() {
		lv_hadfinish.stopRefresh();
		lv_hadfinish.stopLoadMore();
		lv_hadfinish.setRefreshTime("刚刚");
	}
}
