/*
 * Reuses PicGridAdapter's grid cells for local pictures, reading ImageItem paths instead of maps.
 */
package cn.zennora.bryant.ttelife.adapter;

import android.content.Context;

import cn.zennora.bryant.ttelife.album.ImageItem;

import java.util.List;

// 待发布的图片，每格显示ImageItem的sourcePath图片
public class ImagePublishAdapter extends PicGridAdapter {

	private List<ImageItem> mDataList;

	public ImagePublishAdapter(Context context, List<ImageItem> dataList) {
		// The parent's list is null here, but getCount, getItem and getImageUri are the only
		// parent methods that read it, and all three are overridden.
		super(null, context);
		this.mDataList = dataList;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	protected String getImageUri(int position) {
		return "file://" + mDataList.get(position).sourcePath;
	}
}
