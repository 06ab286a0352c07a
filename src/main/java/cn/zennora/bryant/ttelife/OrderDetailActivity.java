/*
 * Fetches one order by the orderNo extra and shows it as a single row through OrderAdapter, using
 * the map keys that adapter reads. A Status other than 200 gives a not-found toast, a network
 * failure gives a network toast, and the request is cancelled in onDestroy.
 */
package cn.zennora.bryant.ttelife;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zennora.bryant.ttelife.adapter.OrderAdapter;
import cn.zennora.bryant.ttelife.application.RequestManager;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 订单详情：由各订单列表带orderNo打开，与列表行显示相同的字段
public class OrderDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * Gets one map when the order arrives; the adapter reads this same list.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private OrderAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail);

		ImageView iv_left = (ImageView) findViewById(R.id.iv_left);
		TextView tv_center = (TextView) findViewById(R.id.tv_center);
		findViewById(R.id.tv_right).setVisibility(View.GONE);
		ListView lv_order = (ListView) findViewById(R.id.lv_order);
		iv_left.setOnClickListener(this);
		tv_center.setText("订单详情");
		adapter = new OrderAdapter(list, this);
		lv_order.setAdapter(adapter);

		requestVolleyData(getIntent().getStringExtra("orderNo"));
	}

	private void requestVolleyData(String orderNo) {
		// Uri.encode escapes the order number, so characters such as & or spaces cannot break the
		// query string.
		final String URL = "http://api.shop.example/api/AdminOrder/GetOrderDetail?OrderNo=" + Uri.encode(orderNo) + "&eToken=YOUR_E_TOKEN";
		JsonObjectRequest request = new JsonObjectRequest(Method.GET, URL, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// getInt throws JSONException when Status is missing; the catch below
							// only logs it, so the screen stays empty.
							if (response.getInt("Status") == 200) {
								JSONObject order = response.getJSONObject("Result");
								// Splits the timestamp at T. The part before it becomes str1,
								// shown as the date, and str2 keeps the first eight characters
								// after it, shown as the time.
								String[] createTime = order.optString("CreateTime").split("T");
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("orderNo", order.optString("OrderNo"));
								map.put("productName", order.optString("ProductName"));
								map.put("buyCount", order.optString("BuyCount"));
								map.put("payPrice", order.optString("PayPrice"));
								// Url is appended to the image host prefix to form the address
								// that ImageLoader loads.
								map.put("url", "http://img.shop.example/" + order.optString("Url"));
								// Stored as an Integer. OrderAdapter compares its toString() with
								// "1", "2" and so on, so the value need not be a String.
								map.put("trasferState", order.optInt("TrasferState"));
								map.put("str1", createTime[0]);
								map.put("str2", createTime[1].substring(0, 8));
								list.add(map);
								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(getApplicationContext(), "暂无该订单", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), "请检查您的网络", Toast.LENGTH_SHORT).show();
					}
				});
		RequestManager.addRequest(request, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RequestManager.cancelRequest(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			finish();
			break;
		default:
			break;
		}
	}
}
