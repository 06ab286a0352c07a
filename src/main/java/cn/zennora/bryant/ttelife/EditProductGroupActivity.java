/*
 * Loads the shop's product categories into a list, and on a tap saves the chosen category for the
 * product named by the EditproductId extra. On success it finishes the existing
 * ProductDetailActivity, starts a new one with all of its own extras plus categoryName and
 * productCategoryId, and then finishes itself. Requests are tagged with the activity and cancelled
 * in onDestroy.
 */
package cn.zennora.bryant.ttelife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zennora.bryant.ttelife.application.RequestManager;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 修改商品分组：列出店铺的分组，点击即保存，带着复制来的字段重新打开商品详情
public class EditProductGroupActivity extends Activity implements View.OnClickListener {

	/**
	 * Kept in step with categoryIds, so entry i of each list belongs to the same category. The
	 * adapter shows this list directly, so adding to it and calling notifyDataSetChanged is enough
	 * to update the screen.
	 */
	private List<String> categoryNames = new ArrayList<String>();
	private List<String> categoryIds = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	/**
	 * Shared by both requests; any Volley error only shows a network toast and leaves the list as
	 * it was.
	 */
	private Response.ErrorListener networkError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(getApplicationContext(), "请检查您的网络", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editgroup);

		ImageView iv_left = (ImageView) findViewById(R.id.iv_left);
		TextView tv_center = (TextView) findViewById(R.id.tv_center);
		findViewById(R.id.tv_right).setVisibility(View.GONE);
		ListView lv_group = (ListView) findViewById(R.id.lv_group);
		iv_left.setOnClickListener(this);
		tv_center.setText("选择分组");
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categoryNames);
		lv_group.setAdapter(adapter);
		lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				requestVolleySave(position);
			}
		});

		requestVolleyData();
	}

	// 获取店铺的分组
	private void requestVolleyData() {
		// Falls back to shop 0 when no shopId has been stored.
		int shopId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("shopId", 0);
		final String URL = "http://api.shop.example/api/AdminProduct/GetProductCategory?ShopId=" + shopId + "&eToken=YOUR_E_TOKEN";
		JsonObjectRequest request = new JsonObjectRequest(Method.GET, URL, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONArray array = response.getJSONArray("Result");
							for (int i = 0; i < array.length(); i++) {
								JSONObject category = array.getJSONObject(i);
								// optString gives an empty string for a missing field, so a
								// category without an id or a name still adds a row, and both
								// lists keep the same length.
								categoryIds.add(category.optString("ProductCategoryId"));
								categoryNames.add(category.optString("CategoryName"));
							}
							adapter.notifyDataSetChanged();
						} catch (JSONException e) {
							// Reached when Result is missing or is not an array; the list then
							// stays as it was.
							e.printStackTrace();
						}
					}
				}, networkError);
		RequestManager.addRequest(request, this);
	}

	// 保存所选分组，成功后重新打开商品详情
	private void requestVolleySave(final int position) {
		final String URL = "http://api.shop.example/api/AdminProduct/EditProductCategory?ProductId="
				+ getIntent().getStringExtra("EditproductId") + "&ProductCategoryId=" + categoryIds.get(position)
				+ "&eToken=YOUR_E_TOKEN";
		JsonObjectRequest request = new JsonObjectRequest(Method.GET, URL, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// optInt yields 0 when Status is absent, and that counts as a failure.
						if (response.optInt("Status") == 200) {
							Intent intent = new Intent(EditProductGroupActivity.this, ProductDetailActivity.class);
							// Copies every incoming extra, EditproductId included, so the new
							// detail screen opens on the same product. The two puts after it
							// replace any older values under those keys.
							intent.putExtras(getIntent().getExtras());
							intent.putExtra("categoryName", categoryNames.get(position));
							intent.putExtra("productCategoryId", categoryIds.get(position));
							ProductDetailActivity.instance.finish();
							startActivity(intent);
							finish();
						} else {
							Toast.makeText(getApplicationContext(), "修改分组失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, networkError);
		RequestManager.addRequest(request, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling by this tag stops Volley from delivering responses to the destroyed activity.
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
