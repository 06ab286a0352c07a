/*
 * Looks up a customer by phone number. When the keyboard's search action fires, it hides the
 * keyboard and sends a GET with the stored shop id and the URL-encoded text. On status 200 it
 * shows the first match's phone in a row; tapping the row opens CustomerInfoActivity with that
 * customer's user id and phone. Any other status hides the row and shows a toast, and a network
 * error shows a toast as well. onResume and onPause report to the analytics agent.
 */
package cn.zennora.bryant.ttelife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zennora.bryant.ttelife.application.RequestManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import cn.zennora.bryant.ttelife.utils.TtelifeLog;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements View.OnClickListener {
	protected static final String TAG = "SearchActivity";
	private ImageView iv_left;
	private EditText et_search;
	private RelativeLayout rl_search_customer;
	private ImageView iv_photo;
	private TextView tv_number,tv_cost;
	private SharedPreferences pref;
	/**
	 * Read from the default preferences, falling back to 0 when no shop id was stored.
	 */
	private int shopId;
	/**
	 * The row's click listener reads this field when tapped, so the phone sent is always the one
	 * from the latest successful search.
	 */
	private String telePhone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initData();
		setStatusBarColor();
	}

	private void initData() {
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		shopId = pref.getInt("shopId", 0);
		
		iv_left = (ImageView) findViewById(R.id.iv_left);
		et_search = (EditText) findViewById(R.id.et_search);
		rl_search_customer = (RelativeLayout) findViewById(R.id.rl_search_customer);
		tv_number = (TextView) findViewById(R.id.tv_number);
		tv_cost = (TextView) findViewById(R.id.tv_cost);
 		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		
		iv_left.setOnClickListener(this);

		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action is handled and consumed; returning false lets every other
				// action take its default behavior.
				if(actionId==EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager)et_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					requestVolleySearch();
					return true;
					}
					return false;
			}
		});

	}

	//联网获取客户信息
	private void requestVolleySearch() {
		// Uri.encode escapes the typed text so characters such as + or spaces cannot break the
		// query: "+1 555" becomes "%2B1%20555".
		final String URL = "http://api.shop.example" + "/api/AdminCustomer/GetSearchCustomer?ShopId="+shopId+"&TelePhone="+ Uri.encode(et_search.getText().toString()) +"&eToken=" + "YOUR_E_TOKEN";

		JsonObjectRequest request = new JsonObjectRequest(
				Method.GET,
				URL , null, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						TtelifeLog.i(TAG, "response search result\u05b5:" + response.toString());
						try {
							int resultStatus = response.getInt("Status");
 							if (resultStatus == 200) {
								JSONArray resultArray = response.getJSONArray("Result");
								// Only the first match in the Result array is shown.
								JSONObject resultObject = resultArray.optJSONObject(0);
								
								telePhone = resultObject.getString("TelePhone");
								// Declared final so the anonymous click listener below can capture
								// it.
								final int userId = resultObject.getInt("UserId");
								
								rl_search_customer.setVisibility(View.VISIBLE);
								tv_number.setText(telePhone);
								// A new listener replaces the previous one on each successful
								// search, so the row always opens the latest customer.
								rl_search_customer.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getApplicationContext(), CustomerInfoActivity.class);
										intent.putExtra("userId", userId);
										intent.putExtra("telePhone", telePhone);
										startActivity(intent);
									}
								});
							} else {
								rl_search_customer.setVisibility(View.GONE);
								Toast.makeText(getApplicationContext(), "暂无该客户", Toast.LENGTH_SHORT).show();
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
		RequestManager.sRequestQueue.add(request);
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
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics agent can measure time on this screen.
		MobclickAgent.onResume(this);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent .onPause(this);
	}
	
	private void setStatusBarColor() {
		/* 透明状态栏 */
	    Window window = getWindow();
	    WindowManager.LayoutParams params = getWindow().getAttributes();
	    // Same status-bar treatment as the product screen: content extends under a translucent
	    // status bar, which is then tinted with R.color.tab.
	    params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
	    window.setAttributes(params);
	    
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
	    tintManager.setTintColor(getResources().getColor(R.color.tab));
	}
}
