/*
 * Shows one existing product for editing, with the form filled in two passes. On creation the
 * fields are first set from the launching intent's extras. The product is then fetched by id, and
 * when the reply arrives it overwrites those fields and appends the cover image URL to the grid. A
 * toggle switches the distribution flag and shows or hides its section. Tapping the group row
 * passes the current field values, the flag and the product id to EditProductGroupActivity as
 * extras. The static image list mDataList is restored from private preferences at start and
 * written back in onSaveInstanceState, and pending requests tagged with the activity are cancelled
 * in onDestroy.
 */
package cn.zennora.bryant.ttelife;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zennora.bryant.ttelife.adapter.ImagePublishAdapter;
import cn.zennora.bryant.ttelife.adapter.PicGridAdapter;
import cn.zennora.bryant.ttelife.album.ImageItem;
import cn.zennora.bryant.ttelife.application.RequestManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import cn.zennora.bryant.ttelife.utils.TtelifeLog;

import com.alibaba.fastjson.JSON;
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

public class ProductDetailActivity extends Activity implements View.OnClickListener{

	protected static final String TAG = "ProductDetailActivity";
	/**
	 * Set to the newest instance in onCreate and never cleared in this class.
	 */
	static ProductDetailActivity instance;
	/**
	 * Static, so it is shared by every instance of this screen for the whole process;
	 * getTempFromPref may swap in a freshly parsed list, and intent images are appended to
	 * whichever list is current.
	 */
	public static List<ImageItem> mDataList = new ArrayList<ImageItem>();
	private SharedPreferences pref;
	private EditText et_name,et_storage,et_describe,et_cost,et_sale,et_price,et_yunfei;
	private TextView tv_right,et_group,tv_center;
	private RelativeLayout rl_group;
	private ImageView iv_open;
	/**
	 * Always the inverse of isDistribut == 1: true shows the close icon and hides ll_state, false
	 * shows the open icon and ll_state.
	 */
	private boolean isGreen;
	private LinearLayout ll_state;
	private Dialog dialog_xiangce;
	private Dialog dialogUpload;
	private ImagePublishAdapter mAdapter;
	private GridView mGridView;
	/**
	 * Request code matched in onActivityResult.
	 */
	private final static int TAKE_PICTURE = 0;
	/**
	 * A camera result adds an image only when this path is non-empty.
	 */
	private String path = "";
	
	private String categoryName;
	private String productCategoryId;//所属分组Id
	private String productName;//商品名称
	private String salePrice;//销售价格
	/**
	 * 1 means distribution is on and any other value means off; it is forwarded as new_isDistribut
	 * when the group row is tapped.
	 */
	private int isDistribut;//是否支持分销
	private String albumCoverName;//商品图片	
	private String marketPrice;
	private String describe;
	private String productCategoryName;
	private String editproductId;
	private Bundle bundleAll;

	private PicGridAdapter adapter;
	/**
	 * Backs PicGridAdapter; each entry is a map with the single key albumCoverName, and each
	 * successful fetch appends one.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	
	public boolean isGreen() {
		return isGreen;
	}

	public void setGreen(boolean isGreen) {
		this.isGreen = isGreen;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_newproduct);
		
		initData();
		setStatusBarColor();
	}
	
	private void initData() {
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Runs before the intent images are added, so the saved list becomes the base and
		// "image_list" items are appended on top of it.
		getTempFromPref();
 		List<ImageItem> incomingDataList = (List<ImageItem>) getIntent().getSerializableExtra("image_list");
		if (incomingDataList != null) {
			mDataList.addAll(incomingDataList);
 		}	
		
		ImageView iv_left = (ImageView) findViewById(R.id.iv_left);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_center = (TextView) findViewById(R.id.tv_center);
		et_name = (EditText) findViewById(R.id.et_name);
		et_price = (EditText) findViewById(R.id.et_price);
		et_storage = (EditText) findViewById(R.id.et_storage);
		et_yunfei = (EditText) findViewById(R.id.et_yunfei);
		et_describe = (EditText) findViewById(R.id.et_describe);
		et_group = (TextView) findViewById(R.id.et_group);
		rl_group = (RelativeLayout) findViewById(R.id.rl_group);
		ll_state = (LinearLayout) findViewById(R.id.ll_state);
		iv_open = (ImageView) findViewById(R.id.iv_open);
		
		et_cost = (EditText) findViewById(R.id.et_cost);
		et_sale = (EditText) findViewById(R.id.et_sale);
		
		iv_open.setOnClickListener(this);
		rl_group.setOnClickListener(this);
		tv_center.setText("商品详情");
		tv_right.setVisibility(View.GONE);
		tv_right.setText("完成");
		
		iv_left.setOnClickListener(this);
		tv_right.setOnClickListener(this);
		
		editproductId = getIntent().getStringExtra("EditproductId");
		
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// mAdapter views the local image list and is attached to the grid only by the btn_camera
		// branch; the grid normally shows adapter, the server cover list.
		mAdapter = new ImagePublishAdapter(this,mDataList);
	    adapter = new PicGridAdapter(list, getApplicationContext());
	    
		// The request is asynchronous, so the extras applied below fill the form first, and the
		// server reply later overwrites those fields.
		requestVolleyGetData();
		
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 				getDataSize();
			}
		});
		
		//获取分组信息
		categoryName = getIntent().getStringExtra("categoryName");
		productCategoryId = getIntent().getStringExtra("productCategoryId");
		//重新对各字段进行赋值
		bundleAll = getIntent().getExtras();
		et_group.setText(categoryName);
		et_name.setText(bundleAll.getString("new_name"));
		et_price.setText(bundleAll.getString("new_price"));
		et_storage.setText(bundleAll.getString("new_storage"));
		et_yunfei.setText(bundleAll.getString("new_yunfei"));
		et_describe.setText(bundleAll.getString("new_describe"));
		et_cost.setText(bundleAll.getString("new_profit"));
		et_sale.setText(bundleAll.getString("new_sale"));
		// getInt gives 0 when the key is absent, which lands in the else branch and shows
		// distribution as off.
		isDistribut = bundleAll.getInt("new_isDistribut");
		if (isDistribut == 1) {
			isGreen = false;
			iv_open.setImageDrawable(getResources().getDrawable(R.drawable.iv_open));
			ll_state.setVisibility(View.VISIBLE);
		} else {
			isGreen = true;
			iv_open.setImageDrawable(getResources().getDrawable(R.drawable.iv_close));
			ll_state.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Free slots out of a cap of 9, clamped at zero: 4 images give 5, and 11 images give -2, which
	 * becomes 0.
	 */
	private int getAvailableSize(){
		int availSize = 9-mDataList.size();
		if(availSize<0){
			availSize = 0;
		}
		return availSize;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RequestManager.cancelRequest(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The serialized list is stored under pref_temp_images in the "myApp" file, where
		// getTempFromPref reads it back on the next initData.
		saveTempToPref();
	}

	private void saveTempToPref(){
		SharedPreferences sp = getSharedPreferences("myApp",Context.MODE_PRIVATE);
		String prefStr = JSON.toJSONString(mDataList);
		sp.edit().putString("pref_temp_images", prefStr).commit();
	}

	private void getTempFromPref(){
		SharedPreferences sp = getSharedPreferences("myApp",Context.MODE_PRIVATE);
		String prefStr = sp.getString("pref_temp_images", null);
		// A null or empty stored string leaves the current list as it is.
		if(!TextUtils.isEmpty(prefStr)){
			List<ImageItem> tempImages = JSON.parseArray(prefStr, ImageItem.class);
			// Replaces the static list reference rather than filling it, so this must run before
			// mAdapter is built in initData for that adapter to see the restored items.
			mDataList = tempImages;
		}
	}

	private void removeTempFromPref(){
		SharedPreferences sp = getSharedPreferences("myApp",Context.MODE_PRIVATE);
		sp.edit().remove("pref_temp_images").commit();
	}

	private int getDataSize(){
		return mDataList == null ? 0 :mDataList.size();
	}

	//网络获取数据
	private void requestVolleyGetData() {
		// The id is concatenated as-is, so a missing EditproductId extra becomes the text "null"
		// in the query.
		final String PATHGETDATA = "http://api.shop.example"+ "/api/AdminProduct/GetProductInfo?ProductId="+editproductId+"&eToken=" + "YOUR_E_TOKEN";

		JsonObjectRequest request = new JsonObjectRequest(Method.GET,PATHGETDATA,null, new Response.Listener<JSONObject>() {
							 
							@Override
							public void onResponse(JSONObject response) {
								JSONObject object;
								try {										
									TtelifeLog.i(TAG, response.toString());
									// If Result is missing, getJSONObject throws and the catch
									// leaves the form with its intent values; inside Result,
									// optString yields "" for any absent key.
									object = response.getJSONObject("Result");	
									
									productName = object.optString("ProductName");
									// The relative cover name is prefixed with the image host; an
									// absent name leaves just the host prefix.
									albumCoverName = "http://img.shop.example/" + object.optString("AlbumCoverName");
									marketPrice = object.optString("MarketPrice");
									salePrice = object.optString("SalePrice");
									describe = object.optString("Describe");
									isDistribut = object.optInt("IsDistribut");
									// Same flag-to-view mapping as in initData, so the server
									// value wins over the intent's new_isDistribut.
									if (isDistribut == 1) {
										isGreen = false;
										iv_open.setImageDrawable(getResources().getDrawable(R.drawable.iv_open));
										ll_state.setVisibility(View.VISIBLE);
									} else {
										isGreen = true;
										iv_open.setImageDrawable(getResources().getDrawable(R.drawable.iv_close));
										ll_state.setVisibility(View.GONE);
									}
									productCategoryId = object.optString("ProductCategoryId");
									productCategoryName = object.optString("ProductCategoryName");
									String inventory = object.optString("Inventory");
									String profit = object.optString("CostPrice");
									String sale = object.optString("RetailPrice");
									
									et_name.setText(productName);
									et_price.setText(salePrice);
									et_storage.setText(inventory);
									et_yunfei.setText(marketPrice);
									et_describe.setText(describe);
									et_group.setText(productCategoryName);
									et_cost.setText(profit);
									et_sale.setText(sale);
									
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("albumCoverName", albumCoverName);
									// Appends instead of replacing, so every successful response
									// adds one more cover entry to the grid.
									list.add(map);
									adapter.notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							 
							 
						}, 
						new Response.ErrorListener() {
		 
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(getApplicationContext(), "请检查您的网络", Toast.LENGTH_SHORT).show();
							}
						});
		// Tagged with this activity so that RequestManager.cancelRequest(this) in onDestroy drops
		// it if it is still pending.
		RequestManager.addRequest(request, this);
	 }
	
	// 网络获取图片数据
		private void requestVolleyGetPicData() {
			final String PATHGETDATA = "http://api.shop.example"	+ "/api/AdminProduct/GetProductInfo?ProductId="+ editproductId+ "&eToken=" + "YOUR_E_TOKEN";
			JsonObjectRequest request = new JsonObjectRequest(
					Method.GET, PATHGETDATA, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							JSONObject object;
							try {
								TtelifeLog.i(TAG, response.toString());
								object = response.getJSONObject("Result");
								albumCoverName = "http://img.shop.example/" + object.optString("AlbumCoverName");
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("albumCoverName", albumCoverName);
								list.add(map);
								adapter.notifyDataSetChanged();

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
			RequestManager.addRequest(request, this);
		}
		
	private void removeImgs(){
		mDataList.clear();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case TAKE_PICTURE:
				// An image is added only while fewer than 9 are held, the result is RESULT_OK and
				// a source path has been recorded.
				if (mDataList.size() < 9 && resultCode == RESULT_OK && !TextUtils.isEmpty(path)) {
					ImageItem item = new ImageItem();
					item.sourcePath = path;
					mDataList.add(item);
				}
				break;
			default:
				break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
	case R.id.rl_group:
		//App逻辑要先把原数据完美复制一份到第二个Activity中
		Intent intent = new Intent(ProductDetailActivity.this, EditProductGroupActivity.class);
		Bundle bundle = new Bundle();
    	// Copies the current text, including edits not yet saved, so it travels with the intent
    	// under the same new_* keys that initData reads.
    	bundle.putString("new_name", et_name.getText().toString());
    	bundle.putString("new_price", et_price.getText().toString());
    	bundle.putString("new_storage", et_storage.getText().toString());
    	bundle.putString("new_yunfei", et_yunfei.getText().toString());
    	bundle.putString("new_describe", et_describe.getText().toString());
    	bundle.putString("new_profit", et_cost.getText().toString());//成本
    	bundle.putString("new_sale", et_sale.getText().toString());//零售
    	bundle.putInt("new_isDistribut", isDistribut);
    	intent.putExtras(bundle);
		intent.putExtra("EditproductId", editproductId);
		startActivity(intent);
		break;
	case R.id.iv_open:
		// Each tap flips isGreen, the icon, the section's visibility and isDistribut together, so
		// all four stay consistent.
		if (!isGreen) {
			isGreen = true;
			iv_open.setImageDrawable(getResources().getDrawable(R.drawable.iv_close));
			ll_state.setVisibility(View.GONE);
			isDistribut = 0;
		} else {
			isGreen = false;
			iv_open.setImageDrawable(getResources().getDrawable(R.drawable.iv_open));
			ll_state.setVisibility(View.VISIBLE);
			isDistribut = 1;
		}
	break;
	case R.id.iv_left:
		finish();
	break;
	case R.id.btn_camera:
		// Switches the grid to the local image adapter only when no local images exist yet.
		if(mDataList.size()==0){
		mGridView.setAdapter(mAdapter);}
		dialog_xiangce.dismiss();
	break;
	case R.id.btn_exit1:
		dialog_xiangce.dismiss();
	break;
	default:
	break;
		}
	}

	private void showProgressDialog(){
		View dialogUploadView = LayoutInflater.from(this).inflate(R.layout.dialog_upload, null);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The dialog is 260 pixels narrower than the display: on a 1080-pixel-wide screen it is
		// 820 wide. It cannot be cancelled by back or an outside touch.
		int width = wm.getDefaultDisplay().getWidth() - 260;
		wm.getDefaultDisplay().getHeight();
		dialogUpload = new Dialog(this, R.style.dialog);
		dialogUpload.setContentView(dialogUploadView);
		Window window = dialogUpload.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		lp.y = 0;
		lp.width = width;
		window.setAttributes(lp);
		window.setGravity(Gravity.CENTER);
		dialogUpload.setDismissMessage(null);
		dialogUpload.setCancelable(false);
		dialogUpload.setCanceledOnTouchOutside(false);
		dialogUpload.show();
	}

	/**
	 * Back finishes the screen directly and returns false (not consumed); every other key gets the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			result = false;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	
	private void setStatusBarColor() {
		/* 透明状态栏 */
	    Window window = getWindow();
	    WindowManager.LayoutParams params = getWindow().getAttributes();
	    // The translucent status flag lets the content extend under the status bar, and
	    // SystemBarTintManager then fills that area with R.color.tab.
	    params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
	    window.setAttributes(params);
	    
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
	    tintManager.setTintColor(getResources().getColor(R.color.tab));
	}

	
}
