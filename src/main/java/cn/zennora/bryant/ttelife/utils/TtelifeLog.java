/*
 * Passes info-level messages straight to android.util.Log.
 */
package cn.zennora.bryant.ttelife.utils;

import android.util.Log;

public class TtelifeLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
