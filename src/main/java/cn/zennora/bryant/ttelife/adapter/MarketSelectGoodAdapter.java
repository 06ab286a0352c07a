/*
 * Binds product maps to rows of listview_marketselectgood, loads each cover picture with
 * ImageLoader, and opens ProductDetailActivity for the tapped product. Rows are recycled through a
 * ViewHolder kept in each view's tag.
 */
package cn.zennora.bryant.ttelife.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zennora.bryant.ttelife.ProductDetailActivity;
import cn.zennora.bryant.ttelife.R;
import cn.zennora.bryant.ttelife.utils.NetUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class MarketSelectGoodAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, Object>> list;

	public MarketSelectGoodAdapter(List<Map<String, Object>> list, Context context) {
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// A holder is made only for a newly inflated view and reused after that, so the
			// findViewById calls run once per row view, not on every bind.
			convertView = inflater.inflate(R.layout.listview_marketselectgood, null);
			holder = new ViewHolder();
			holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tv_inventory = (TextView) convertView.findViewById(R.id.tv_inventory);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each map must hold non-null albumCoverName, productName, salePrice, inventory and
		// productId values, since each one is read with toString().
		final Map<String, Object> map = list.get(position);
		ImageLoader.getInstance().displayImage(map.get("albumCoverName").toString(), holder.iv_photo, NetUtils.getDisplayImageOptions());
		holder.tv_name.setText(map.get("productName").toString());
		holder.tv_price.setText(map.get("salePrice").toString());
		holder.tv_inventory.setText(map.get("inventory").toString());

		// 点击商品进入商品详情
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProductDetailActivity.class);
				// The listener is set again on every bind and captures this position's map, so a
				// recycled row opens the product it now shows. EditproductId is the same extra
				// that EditProductGroupActivity reads.
				intent.putExtra("EditproductId", map.get("productId").toString());
				// Needed because the stored context may not be an Activity, and starting an
				// activity from such a context requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView iv_photo;
		TextView tv_name;
		TextView tv_price;
		TextView tv_inventory;
	}
}
