/*
 * Creates the shared Volley queue and initializes ImageLoader once at process start, before any
 * activity runs, so RequestManager and the adapters find them ready.
 */
package cn.zennora.bryant.ttelife.application;

import android.app.Application;

import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class TtelifeApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		RequestManager.sRequestQueue = Volley.newRequestQueue(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
