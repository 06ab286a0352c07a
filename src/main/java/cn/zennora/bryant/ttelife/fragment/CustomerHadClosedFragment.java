/*
 * Lists a customer's orders from the order-by-state endpoint with State=-1, in a paged
 * pull-to-refresh list whose rows open the order detail screen. initData runs once the activity is
 * created: it reads userId from the activity's launch Intent and shopId from default shared
 * preferences, queues the first page request, then binds an OrderAdapter over the shared list.
 * Pull-to-refresh cancels pending requests, clears list and reloads page 1 via requestVolleyData.
 * Load-more bumps pageIndex and appends via requestVolleyDataLoad, which rolls the index back on a
 * network error. Each order JSON object becomes a map with fixed keys that the adapter and the
 * click handler read.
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

public class CustomerHadClosedFragment extends Fragment implements XListView.IXListViewListener{
	
private static final String TAG = "CustomerHadClosedFragment";
	
	/**
	 * Rows shown by the adapter. Responses append, refresh clears, and clicks index into it, so
	 * the adapter must keep wrapping this same instance.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private XListView lv_needclosed;
	
	// 创建adapter对象
	private OrderAdapter adapter; 

	// 刷新数据的handler
	private Handler mHandler; 
	
	private int userId;
	private SharedPreferences pref;

	/**
	 * Page number sent with each request (20 rows per page). It is set to 1 on refresh,
	 * incremented before load-more, and decremented if that load fails.
	 */
	private int pageIndex = 1; // 分页的索引
	/**
	 * Placeholder shown on Status 300 or a failed first request, and hidden once a parsed page has
	 * at least one order.
	 */
	private LinearLayout ll_default_had_closed;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initData finds views through the activity, so it waits until this fragment's view is
		// attached to the activity's hierarchy.
		super.onActivityCreated(savedInstanceState);
		
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// A new view is inflated on every call with no parent, so nothing is reused between calls.
		return  LayoutInflater.from(getActivity()).inflate(R.layout.fragment_needclosed, null);
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	
		super.onViewCreated(view, savedInstanceState);
		
	}
	
	@Override
	public void onDestroy() {
	
		super.onDestroy();
		
		// Drops every request tagged with this fragment, so no callback touches views after
		// destruction.
		RequestManager.cancelRequest(this);
	}
	
	private void initData() {
		
		// 获取启动当前Activity的Intent
		Intent intent = getActivity().getIntent();
		// 取出该intent中的Bundle数据
		Bundle extras = intent.getExtras();
		// 从extras中取出该Intent传递过来的userId值
		userId = extras.getInt("userId");
		
		// shopId is read from here on every request, with 0 when none is stored.
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		
		lv_needclosed = (XListView) getActivity().findViewById(R.id.lv_needclosed);
		ll_default_had_closed = (LinearLayout) getActivity().findViewById(R.id.ll_default_had_closed);
		
		// The request is queued before the adapter exists. This works because Volley delivers the
		// response on the main thread only after initData returns.
		requestVolleyData();
		
		adapter = new OrderAdapter(list,getActivity().getApplicationContext());
		
		lv_needclosed.setAdapter(adapter);
		
		// 去掉分割线
		lv_needclosed.setDividerHeight(0);
		
		// 设置能够上拉加载更多
		lv_needclosed.setPullLoadEnable(true);
		// 设置对xlistview的滑动监听
		lv_needclosed.setXListViewListener(this);
		lv_needclosed.setCacheColorHint(Color.WHITE);
		lv_needclosed.setHorizontalFadingEdgeEnabled(false);
		lv_needclosed.setVerticalScrollBarEnabled(true);
		mHandler=new Handler();
		
	}
	// 发送volley请求并解析返回的json数据
	private void requestVolleyData() {
		
		int shopId = pref.getInt("shopId", 0);
		/*网络请求的路径path*/
		String PATH = "http://api.shop.example/Api/AdminCustomer/GetOrderByState?ShopId="+ shopId +"&UserId=" +userId+ "&State=-1&PageIndex=" 
		+ pageIndex + "&PageSize=20&eToken=YOUR_E_TOKEN";
	
		/*创建JsonObjectRequest类的对象。
		* Request.Method.GET：设置以Get方式请求
		* path: 请求的路径
		* null: 不附带请求体
		* Listener: 解析返回的JSONObject*/
		JsonObjectRequest request=new JsonObjectRequest(Request.Method.GET, PATH, null,
		new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				
				try {
					// Any Status other than 300 is parsed as orders, and 300 shows the
					// placeholder. A missing Status or Result throws JSONException, which is only
					// printed.
					if(response.getInt("Status")!=300){
					
					JSONArray resultJSONArray = response.getJSONArray("Result");
					for(int i = 0; i < resultJSONArray.length(); i++) {
							
							// Hidden inside the loop, so it is hidden only when Result has at
							// least one order. An empty Result leaves its visibility as it was.
							ll_default_had_closed.setVisibility(View.GONE);
							
							JSONObject jSONObject = resultJSONArray.getJSONObject(i);
						    String orderNo = jSONObject.optString("OrderNo");
						    String productName = jSONObject.optString("ProductName");
						    String buyCount = jSONObject.optString("BuyCount");
						    String payPrice = jSONObject.optString("PayPrice");
						    String url = "http://img.shop.example/" + jSONObject.optString("Url");
						    String createTime = jSONObject.optString("CreateTime");
						    // CreateTime must contain a 'T' followed by at least 8 characters. For
						    // example, yyyy-MM-ddTHH:mm:ss.fff gives str1 yyyy-MM-dd and str2
						    // HH:mm:ss.
						    String creatTime[] = createTime.split("T");
						    String str1 = creatTime[0];
						    String str3 = creatTime[1];
						    String str2 = str3.substring(0,8);
						    // optInt gives 0 when the field is absent; it is stored as an Integer,
						    // while the other fields are strings.
						    int trasferState = jSONObject.optInt("TrasferState");
						    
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
					
					// The listener is replaced on every response. It reads list at click time, so
					// the latest one always sees all appended rows.
					lv_needclosed.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

							// Position 0 opens nothing, and position p maps to list index p-1, so
							// position 1 opens list.get(0).
							if(position >= 1){
								String orderNo = list.get(position - 1).get("orderNo").toString();
								Intent intent1 = new Intent();
								intent1.putExtra("orderNo", orderNo);
								intent1.setClass(getActivity().getApplicationContext(), OrderDetailActivity.class);
								startActivity(intent1);
							}
						}
					});
					
				}else{
					ll_default_had_closed.setVisibility(View.VISIBLE);
				}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
				// On a network error the placeholder is shown; existing rows stay in list.
				ll_default_had_closed.setVisibility(View.VISIBLE);
			}
		});
		// 把request添加进volley的请求队列
		RequestManager.addRequest(request,this);
	}
	
	/**
	 * Requests the current pageIndex like requestVolleyData, but appends the rows without checking
	 * Status or changing the placeholder.
	 */
	private void requestVolleyDataLoad() {
		
		int shopId = pref.getInt("shopId", 0);
		/*网络请求的路径path*/
		String PATH = "http://api.shop.example/Api/AdminCustomer/GetOrderByState?ShopId="+ shopId +"&UserId=" +userId+ "&State=-1&PageIndex=" 
		+ pageIndex + "&PageSize=20&eToken=YOUR_E_TOKEN";
	
		/*创建JsonObjectRequest类的对象。
		* Request.Method.GET：设置以Get方式请求
		* path: 请求的路径
		* null: 不附带请求体
		* Listener: 解析返回的JSONObject*/
		JsonObjectRequest request=new JsonObjectRequest(Request.Method.GET, PATH, null,
		new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				
				try {
						// A missing Result throws JSONException, which is only printed; pageIndex
						// keeps its increment in that case.
						JSONArray resultJSONArray = response.getJSONArray("Result");
						for(int i = 0; i < resultJSONArray.length(); i++) {
							JSONObject jSONObject = resultJSONArray.getJSONObject(i);
						    String orderNo = jSONObject.optString("OrderNo");
						    String productName = jSONObject.optString("ProductName");
						    String buyCount = jSONObject.optString("BuyCount");
						    String payPrice = jSONObject.optString("PayPrice");
						    String url = "http://img.shop.example/" + jSONObject.optString("Url");
						    String createTime = jSONObject.optString("CreateTime");
						    String creatTime[] = createTime.split("T");
						    String str1 = creatTime[0];
						    String str3 = creatTime[1];
						    String str2 = str3.substring(0,8);
						    int trasferState = jSONObject.optInt("TrasferState");
						    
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
						
						lv_needclosed.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

							if(position >= 1){
								String orderNo = list.get(position - 1).get("orderNo").toString();
								Intent intent1 = new Intent();
								intent1.putExtra("orderNo", orderNo);
								intent1.setClass(getActivity().getApplicationContext(), OrderDetailActivity.class);
								startActivity(intent1);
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
				// Restores pageIndex after a network error, so the next load-more requests the
				// same page. For example, if page 2 fails, pageIndex returns to 1 and the next
				// load-more asks for 2 again.
				pageIndex--;
			}
		});
		// 把request添加进volley的请求队列
		RequestManager.addRequest(request,this);
	}
	@Override
	public void onRefresh() {
		
		// The work runs 1000 ms later through mHandler, on the thread that created it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				// Cancelled before clearing, so a pending load-more response cannot add old rows
				// to the emptied list.
				RequestManager.cancelRequest(CustomerHadClosedFragment.this);
				list.clear();
				adapter.notifyDataSetChanged();
				pageIndex = 1;
				// This only queues the request; onLoad runs right after, so the indicator stops
				// before data arrives.
				requestVolleyData();
				// 结束下拉刷新和加载更多的状态
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				// Incremented first so the URL carries the next page, e.g. 1 becomes 2.
				pageIndex++;
				requestVolleyDataLoad();
				
				// 结束下拉刷新和加载更多的状态
				onLoad();
			}
		}, 1000);
	} 

	/**
	 * Stops both the refresh and load-more states, and sets the refresh-time label to fixed text.
	 */
	private void onLoad() {
		lv_needclosed.stopRefresh();
		lv_needclosed.stopLoadMore();
		lv_needclosed.setRefreshTime("刚刚");
	}


}
