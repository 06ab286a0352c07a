/*
 * Shows one customer's orders under six tabs, with the customer's phone number as the title.
 */
package cn.zennora.bryant.ttelife;

import android.os.Bundle;
import android.view.View;

import cn.zennora.bryant.ttelife.fragment.CustomerAllOrderFragment;
import cn.zennora.bryant.ttelife.fragment.CustomerHadClosedFragment;
import cn.zennora.bryant.ttelife.fragment.CustomerHadFinishFragment;
import cn.zennora.bryant.ttelife.fragment.CustomerHadSendFragment;
import cn.zennora.bryant.ttelife.fragment.CustomerNeedPayFragment;
import cn.zennora.bryant.ttelife.fragment.CustomerNeedSendFragment;

// 客户的订单：Fragment从本Activity的Intent中取userId
public class CustomerInfoActivity extends BaseTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initTabs must run first, because it sets the content view and fills tv_center, tv_right
		// and iv_left, which the lines below use.
		initTabs(R.array.customer_tabs, CustomerAllOrderFragment.class, CustomerNeedPayFragment.class,
				CustomerNeedSendFragment.class, CustomerHadSendFragment.class, CustomerHadFinishFragment.class,
				CustomerHadClosedFragment.class);
		tv_center.setText(getIntent().getStringExtra("telePhone"));
		tv_right.setVisibility(View.GONE);
		iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
