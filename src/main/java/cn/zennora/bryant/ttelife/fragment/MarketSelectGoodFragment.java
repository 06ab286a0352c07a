/*
 * Lists a shop's products page by page in an XListView, with pull-to-refresh, load-more and a
 * reload on a local broadcast. initData, called from onActivityCreated, binds the list view and
 * adapter to the shared list, loads preferences and requests page one. A single requestVolleyData
 * serves every case by appending rows from the JSON Result array. Refresh and the broadcast first
 * clear list and reset pageIndex to 1, while load-more increments it. The receiver is registered
 * in onResume and removed in onPause, so broadcasts reload the list only while the fragment is
 * resumed.
 */
package cn.zennora.bryant.ttelife.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.zennora.bryant.ttelife.R;
import cn.zennora.bryant.ttelife.adapter.MarketSelectGoodAdapter;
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

public class MarketSelectGoodFragment extends Fragment implements View.OnClickListener,
		XListView.IXListViewListener {
	private static final String TAG = "MarketSelectGoodFragment";
	/**
	 * Rows shared with MarketSelectGoodAdapter; each map carries productId, salePrice,
	 * productName, inventory and albumCoverName.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private MarketSelectGoodAdapter adapter;

	private Handler mHandler;
	private BroadcastReceiver receiver;
	private boolean type;
	private int shopId;

	private SharedPreferences pref;

	private XListView xListView = null;

	/**
	 * 1-based page number sent as PageIndex; the error handler never lowers it below 1.
	 */
	private int pageIndex = 1;

	public boolean isType() {
		return type;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		TtelifeLog.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TtelifeLog.i(TAG, "onCreateView");
		return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_marketselectgood, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		TtelifeLog.i(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Views and adapter are set up before the first request, because the response callback appends
	 * to list and notifies adapter.
	 */
	private void initData() {

		xListView = (XListView) getActivity().findViewById(R.id.xListViewMarketSelectGood);
		adapter = new MarketSelectGoodAdapter(list, getActivity().getApplicationContext());
		xListView.setAdapter(adapter);
		xListView.setDividerHeight(0);
		xListView.setPullLoadEnable(true);
		xListView.setXListViewListener(this);
		xListView.setCacheColorHint(Color.WHITE);
		xListView.setHorizontalFadingEdgeEnabled(false);
		xListView.setVerticalScrollBarEnabled(true);

		mHandler = new Handler();

		pref = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());

		// The first page is requested once here, not on every resume.
		requestVolleyData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:

			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		TtelifeLog.i(TAG, "onResume");
		// A new receiver is built and registered on each resume and removed in onPause, so only
		// one is registered at a time.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.shangjia");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Same reset as onRefresh, but with no delay and no cancelling of pending
				// requests.
				list.clear();
				adapter.notifyDataSetChanged();
				pageIndex = 1;
				requestVolleyData();// 重新获取数据
			}
		};
		broadcastManager.registerReceiver(receiver, filter);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		RequestManager.cancelRequest(this);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		TtelifeLog.i(TAG, "onPause");
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		} catch (IllegalArgumentException x) {
			// Only the not-registered case is swallowed; any other IllegalArgumentException
			// propagates.
			if (x.getMessage().contains("Receiver not registered"))

			{
				// Ignore this exception. This is exactly what is desired
			} else {
				// unexpected, re-throw
				throw x;
			}
		}

		super.onPause();
	}

	private void requestVolleyData() {
		shopId = pref.getInt("shopId", 0);
		// shopId is 0 when none is stored; each page holds 20 rows.
		String PATH = "http://api.store.example"
				+ "/api/AdminProduct/ShowProductList?shopId=" + shopId
				+ "&PageIndex=" + pageIndex + "&PageSize=20";

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, PATH, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							TtelifeLog
									.i(TAG, "response:" + response.toString());
							JSONObject jo = null;
							JSONArray js = response.getJSONArray("Result");
							for (int i = 0; i < js.length(); i++) {
								jo = js.optJSONObject(i);
								String productId = jo.optString("ProductId");
								String salePrice = jo.optString("SalePrice");
								String productName = jo
										.optString("ProductName");
								String inventory = jo.optString("Inventory");
								// The cover name is relative, so the media host is put in front of
								// it.
								String albumCoverName = "http://media.store.example/"
										+ jo.optString("AlbumCoverName");

								Map<String, Object> map = new HashMap<String, Object>();
								map.put("productId", productId);
								map.put("salePrice", salePrice);
								map.put("productName", productName);
								map.put("inventory", inventory);
								map.put("albumCoverName", albumCoverName);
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
						TtelifeLog.i("error", error.toString());
						// Steps back a failed load-more so the next one asks for the same page; a
						// failed page 2 returns pageIndex to 1, and a failed page 1 leaves it at
						// 1.
						if (pageIndex > 1) {
							pageIndex--;
						}
					}
				});
		RequestManager.addRequest(jsonObjectRequest, this);
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Discards pending responses, so an older page cannot be appended after the clear.
				RequestManager.cancelRequest(MarketSelectGoodFragment.this);
				list.clear();
				pageIndex = 1;
				requestVolleyData();
				// Notifies right away so the cleared list shows empty until the response refills
				// it.
				adapter.notifyDataSetChanged();
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex++;
				requestVolleyData();
				// list is still unchanged at this point; the new rows appear when the response
				// callback notifies again.
				adapter.notifyDataSetChanged();
				onLoad();
			}
		}, 1000);

	}

	private void onLoad() {
		// Ends both indicators as soon as the request is queued, without waiting for the response.
		xListView.stopRefresh();
		xListView.stopLoadMore();
		xListView.setRefreshTime("\ufffd\u0578\ufffd");
	}

}
