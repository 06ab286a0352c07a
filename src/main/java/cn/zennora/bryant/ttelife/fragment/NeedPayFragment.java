/*
 * Shows a shop's orders fetched with State=1 in a pull-to-refresh XListView, twenty per page, and
 * opens OrderDetailActivity for a tapped row. onResume resets the page counter i to 1, clears the
 * shared list, requests page 1 and rebinds the list view. onLoadMore advances i and appends the
 * next page, while onRefresh cancels pending requests and starts again from page 1. Both Volley
 * response listeners turn each order into a map appended to list, which backs the OrderAdapter.
 * The preferences holding shopId must be loaded in onActivityCreated before onResume sends the
 * first request.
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

public class NeedPayFragment extends Fragment implements XListView.IXListViewListener {
	private XListView lv_needpay;
	private Handler mHandler;
	/**
	 * Row data for the adapter; each map holds orderNo, productName, buyCount, payPrice, url,
	 * trasferState, createTime and the split date and time parts str1 and str2.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private OrderAdapter adapter;
	private static final String TAG = "AllOrderFragment";
	/**
	 * Page number sent as PageIndex; 1 after a resume or refresh, raised by onLoadMore and lowered
	 * again when that load fails, so the failed page is asked for again next time.
	 */
	private int i = 1;
	private SharedPreferences pref;
	private LinearLayout ll_default_need_pay;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets pref here so it is ready when onResume calls requestVolleyData.
        initData();

    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			// Inflated without a parent; the views inside are looked up later through the activity
			// in onResume.
			View root = LayoutInflater.from(getActivity()).inflate(
					 R.layout.fragment_needpay, null);		
		return root;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
	}
	@Override
	public void onResume() {
		super.onResume();
		// Every resume starts over at page 1 with an empty list, so earlier rows are not kept
		// beneath the new first page.
		list.clear();
		i = 1;
		requestVolleyData();
		adapter = new OrderAdapter(list, getActivity().getApplicationContext());
			// Views are found through the hosting activity rather than through the inflated root.
			lv_needpay = (XListView) getActivity().findViewById(R.id.lv_needpay);
			ll_default_need_pay =  (LinearLayout) getActivity().findViewById(R.id.ll_default_need_pay);
			lv_needpay.setAdapter(adapter);
			lv_needpay.setDividerHeight(0);
			lv_needpay.setPullLoadEnable(true);	//true的时候上拉有效果,false时上拉无效果
			lv_needpay.setXListViewListener(this);
			// 防止拉动时界面闪动
			lv_needpay.setCacheColorHint(Color.WHITE);
			// 设置水平滚动黑边的禁止
			lv_needpay.setHorizontalFadingEdgeEnabled(false);
			// 设置滚动条的出现
			lv_needpay.setVerticalScrollBarEnabled(true);
			mHandler = new Handler();
		lv_needpay.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is skipped and each later position maps to list index position-1; for
				// example, tapping position 3 opens the order in list entry 2.
				if(position>=1){
					// 获取orderNo属性
					String orderNo = list.get(position-1).get("orderNo").toString();
					Intent intent=new Intent();
					intent.putExtra("orderNo", orderNo);
					intent.setClass(getActivity().getApplicationContext(),OrderDetailActivity.class);
					startActivity(intent); 
				}
			}

		});	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops requests added with this fragment as the tag by requestVolleyData,
		// requestVolleyDataLoad and onRefresh.
		RequestManager.cancelRequest(this);
	}
	private void initData() {
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	}	
	private void requestVolleyData() {
		// shopId falls back to 0 when the preference was never stored.
		int shopId = pref.getInt("shopId", 0);
		// State=1 selects the orders for this tab and PageSize=20 fixes the page length; i
		// supplies the current page.
		String PATH = "http://api.shop.example/api/AdminOrder/GetOrderByState?ShopId="
				+ shopId + "&State=1&PageIndex="+ i + "&PageSize=20&eToken=YOUR_E_TOKEN";
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, PATH,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							
							// JSONArray.isNull(0) is true when Result is empty or its first entry
							// is null, so an empty first page shows the empty-state layout and
							// adds no rows.
							if( response.getJSONArray("Result").isNull(0)){
								ll_default_need_pay.setVisibility(View.VISIBLE);
							}else{
								ll_default_need_pay.setVisibility(View.GONE);
							JSONArray jsonArray = response.getJSONArray("Result");
							// This loop index shadows the page field i, so the page counter is not
							// changed here.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								// optString yields an empty string and optInt yields 0 for a
								// missing key, so absent fields do not throw.
								String orderNo = jsonObject.optString("OrderNo");
								String productName  = jsonObject.optString("ProductName");
								String buyCount = jsonObject.optString("BuyCount");
								String payPrice = jsonObject.optString("PayPrice");
								String url = "http://img.shop.example/"	+ jsonObject.optString("Url");
								String createTime = jsonObject.optString("CreateTime");
								// CreateTime must hold a T followed by at least eight characters:
								// "yyyy-MM-ddTHH:mm:ss.fff" gives str1 "yyyy-MM-dd" and str2
								// "HH:mm:ss". Only JSONException is caught, so a value without T
								// or with a shorter time part throws out of this listener.
								String[] str = createTime.split("T");
								String str1 = str[0];
								String str2 = str[1];
								 str2 = str2.substring(0, 8);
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
							adapter.notifyDataSetChanged();// 更新
							
							}
							 
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Any failure of the first-page request shows the empty-state layout and
						// leaves list as it is.
						ll_default_need_pay.setVisibility(View.VISIBLE);
					}
				});
		RequestManager.addRequest(request, this);

	}
	// 加载下一页
		private void requestVolleyDataLoad() {
			int shopId = pref.getInt("shopId", 0);
			String PATH = "http://api.shop.example/api/AdminOrder/GetOrderByState?ShopId="
					+ shopId + "&State=1&PageIndex="+ i + "&PageSize=20&eToken=YOUR_E_TOKEN";
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, PATH,
					null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// Unlike requestVolleyData, an empty page here appends nothing and
								// leaves the empty-state layout unchanged.
								JSONArray jsonArray = response.getJSONArray("Result");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									String orderNo = jsonObject.optString("OrderNo");
									String productName  = jsonObject.optString("ProductName");
									String buyCount = jsonObject.optString("BuyCount");
									String payPrice = jsonObject.optString("PayPrice");
									String url = "http://img.shop.example/"	+ jsonObject.optString("Url");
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
								adapter.notifyDataSetChanged();// 更新
								// Replaces the click listener set in onResume with one that
								// behaves the same way over the now longer list.
								lv_needpay.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
										if(position>=1){
										// 获取orderNo属性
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
							// Undoes the increment made by onLoadMore so the same page number is
							// requested on the next load.
							i--;
						}
					});
			RequestManager.addRequest(request, this);
		}
	@Override
	public void onRefresh() { 
		// The work runs one second later on mHandler, which onResume creates, so a refresh depends
		// on an earlier onResume.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Cancelling first keeps a late response for an older page from being appended to
				// the cleared list.
				RequestManager.cancelRequest(NeedPayFragment.this);
				// 清空当前列表
				list.clear();
				adapter.notifyDataSetChanged();
				i=1;
				requestVolleyData();
				// Stops the pull indicators right after the request is queued, without waiting for
				// its response.
				onLoad();
			}
		}, 1000);
	}

	@Override
	 public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Advances the page before the URL is built; the error listener reverses this if
				// the request fails.
				i++;	
				requestVolleyDataLoad();
				onLoad();
			}
		}, 1000);
	}
	private void onLoad() {
		// Both indicators are stopped because onLoad serves refresh and load-more alike;
		// setRefreshTime gets fixed text, not a computed time.
		lv_needpay.stopRefresh();
		lv_needpay.stopLoadMore();
		lv_needpay.setRefreshTime("刚刚");
	}
}
