/*
 * Shows a grid of square pictures loaded by ImageLoader. Subclasses change where the pictures come
 * from by overriding getImageUri together with the list methods.
 */
package cn.zennora.bryant.ttelife.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.zennora.bryant.ttelife.utils.NetUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

// 商品图片的九宫格，每格显示albumCoverName的图片
public class PicGridAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;

	public PicGridAdapter(List<Map<String, Object>> list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The single hook for a cell's picture address; in this version each map must have a non-null
	 * albumCoverName.
	 */
	protected String getImageUri(int position) {
		return list.get(position).get("albumCoverName").toString();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every cell this adapter returns is an ImageView made below, so the cast holds for
		// recycled cells.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			// This is 80 dp in pixels, for example 160 px at density 2, used for both width and
			// height.
			int size = (int) (80 * context.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		ImageLoader.getInstance().displayImage(getImageUri(position), imageView, NetUtils.getDisplayImageOptions());
		return imageView;
	}
}
