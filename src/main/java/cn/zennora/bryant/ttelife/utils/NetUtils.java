/*
 * Builds a fresh options object on each call, caching loaded pictures in memory and on disk.
 */
package cn.zennora.bryant.ttelife.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class NetUtils {

	// 图片加载的显示选项
	public static DisplayImageOptions getDisplayImageOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}
