/*
 * Builds a title bar, a row of equal-width tabs and a content area, and puts a new Fragment into
 * the content area when a tab is tapped. Subclasses call initTabs once in onCreate with a title
 * array and the Fragment classes in the same order. It sets the layout, fills the title-bar fields
 * the subclass then uses, and opens tab 0.
 */
package cn.zennora.bryant.ttelife;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标题栏 + 一排标签 + 内容区：点击标签在内容区显示对应的Fragment。
 * MainActivity和CustomerInfoActivity共用。
 */
public abstract class BaseTabActivity extends FragmentActivity {

	protected ImageView iv_left;
	protected TextView tv_center, tv_right;
	private LinearLayout ll_tab;
	private Class<?>[] fragments;

	protected void initTabs(int titlesId, Class<?>... fragments) {
		setContentView(R.layout.activity_tab);
		iv_left = (ImageView) findViewById(R.id.iv_left);
		tv_center = (TextView) findViewById(R.id.tv_center);
		tv_right = (TextView) findViewById(R.id.tv_right);
		ll_tab = (LinearLayout) findViewById(R.id.ll_tab);
		this.fragments = fragments;

		String[] titles = getResources().getStringArray(titlesId);
		for (int i = 0; i < titles.length; i++) {
			final int index = i;
			TextView tab = new TextView(this);
			tab.setText(titles[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
			ll_tab.addView(tab);
		}
		showTab(0);
	}

	// 选中第index个标签，在内容区换上一个新的对应Fragment
	protected void showTab(int index) {
		for (int i = 0; i < ll_tab.getChildCount(); i++) {
			TextView tab = (TextView) ll_tab.getChildAt(i);
			tab.setSelected(i == index);
			tab.setTextColor(i == index ? getResources().getColor(R.color.tab) : Color.DKGRAY);
		}
		try {
			// Each tap builds a new instance, so going back to a tab reloads it. The class needs a
			// public no-argument constructor, and any failure, including an index past the class
			// list, is rethrown as a RuntimeException.
			Fragment fragment = (Fragment) fragments[index].newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fragment).commit();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
