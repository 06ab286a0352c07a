/*
 * Tags each request for the app-wide Volley queue so a screen can cancel its own requests; the
 * queue must exist before the first call.
 */
package cn.zennora.bryant.ttelife.application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class RequestManager {

	// 由TtelifeApplication创建
	public static RequestQueue sRequestQueue;

	public static void addRequest(Request<?> request, Object tag) {
		request.setTag(tag);
		sRequestQueue.add(request);
	}

	// 取消该tag提交的所有请求
	public static void cancelRequest(Object tag) {
		sRequestQueue.cancelAll(tag);
	}
}
