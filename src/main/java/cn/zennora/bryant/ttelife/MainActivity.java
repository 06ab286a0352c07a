/*
 * Sets up the home tab screen through initTabs and wires the title bar, whose right-hand text
 * opens SearchActivity.
 */
package cn.zennora.bryant.ttelife;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.zennora.bryant.ttelife.fragment.HadCloseedFragment;
import cn.zennora.bryant.ttelife.fragment.HadFinishFragment;
import cn.zennora.bryant.ttelife.fragment.HadSendFragment;
import cn.zennora.bryant.ttelife.fragment.MarketSelectGoodFragment;
import cn.zennora.bryant.ttelife.fragment.NeedPayFragment;
import cn.zennora.bryant.ttelife.fragment.NeedSendFragment;

// 首页：店铺的订单（按状态分标签）和选货
public class MainActivity extends BaseTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call comes before any title-bar field is touched, since initTabs is what finds
		// those fields. The class order must match R.array.main_tabs, so NeedPayFragment, being
		// first, is what shows on launch.
		initTabs(R.array.main_tabs, NeedPayFragment.class, NeedSendFragment.class, HadSendFragment.class,
				HadFinishFragment.class, HadCloseedFragment.class, MarketSelectGoodFragment.class);
		tv_center.setText("订单管理");
		iv_left.setVisibility(View.GONE);
		tv_right.setText("搜索");
		tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SearchActivity.class));
			}
		});
	}
}
