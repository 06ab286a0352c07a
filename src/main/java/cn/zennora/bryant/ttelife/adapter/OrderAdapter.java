/*
 * Binds order maps to rows of listview_allorder and picks each row's state label from
 * trasferState. Rows are recycled through a ViewHolder stored in the view's tag.
 * OrderDetailActivity builds maps with the keys read here.
 */
package cn.zennora.bryant.ttelife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zennora.bryant.ttelife.R;
import cn.zennora.bryant.ttelife.utils.NetUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class OrderAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, Object>> list;
	
	/**
	 * The list is kept by reference, so callers add to it and then call notifyDataSetChanged to
	 * refresh.
	 */
	public OrderAdapter(List<Map<String, Object>> list,Context context) {
	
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
		
		// Only a fresh view gets a new holder; a recycled view brings its holder in its tag, so
		// the lookups below run once per row view.
		if(convertView==null){
			
			convertView = inflater.inflate(R.layout.listview_allorder, null);
			
			holder = new ViewHolder();
			holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tv_order = (TextView) convertView.findViewById(R.id.tv_order);
			holder.tv_orderstate = (TextView) convertView.findViewById(R.id.tv_orderstate);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);

			convertView.setTag(holder);
			
		} else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every map needs non-null url, productName, buyCount, payPrice, orderNo, str1, str2 and
		// trasferState values, each read through toString().
		ImageLoader.getInstance().displayImage(list.get(position).get("url").toString(), holder.iv_photo, NetUtils.getDisplayImageOptions());
		holder.tv_name.setText(list.get(position).get("productName").toString());
		holder.tv_number.setText(list.get(position).get("buyCount").toString());
		holder.tv_price.setText(list.get(position).get("payPrice").toString());
		holder.tv_order.setText(list.get(position).get("orderNo").toString());
		// str1 goes to the date view and str2 to the time view, matching how OrderDetailActivity
		// splits CreateTime.
		holder.tv_date.setText(list.get(position).get("str1").toString());
		holder.tv_time.setText(list.get(position).get("str2").toString());
		
		// Comparing toString() lets trasferState be either an Integer or a String. For example,
		// Integer 3 becomes "3" and shows 已发货 (shipped). 1 is awaiting payment, 2 awaiting
		// shipping, 4 received, 5 finished and -1 cancelled; anything else, such as 0, shows the
		// unknown-state text.
		if("1".equals(list.get(position).get("trasferState").toString()) ) {
			holder.tv_orderstate.setText("待付款");
		} else if("2".equals(list.get(position).get("trasferState").toString())) {
			holder.tv_orderstate.setText("待发货");
		} else if("3".equals(list.get(position).get("trasferState").toString())) {
			holder.tv_orderstate.setText("已发货");
		} else if("5".equals(list.get(position).get("trasferState").toString())) {
			holder.tv_orderstate.setText("已完成");
		} else if("4".equals(list.get(position).get("trasferState").toString())) {
			holder.tv_orderstate.setText("已收货");
		} else if("-1".equals(list.get(position).get("trasferState").toString())) {
			holder.tv_orderstate.setText("已取消");
		} else {
			holder.tv_orderstate.setText("该订单状态未知");
		}
		
		
		
		return convertView;
	}

	static class ViewHolder {
		ImageView iv_photo;
		TextView tv_name;
		TextView tv_number;
		TextView tv_price;
		TextView tv_order;
		TextView tv_orderstate;
		TextView tv_time;
		TextView tv_date;
	}
}
