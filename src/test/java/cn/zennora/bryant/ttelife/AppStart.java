/*
 * Runs the home screen against the shop server and prints it. The output is the title with the
 * search text in brackets, then the tabs with the selected one in brackets, then either the
 * empty-state texts or one line per order row.
 */
package cn.zennora.bryant.ttelife;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopapi.ShopServer;

/**
 * The start: the shop stand-in on stubs/shop.json (or -Dshop.data=FILE) as the app's proxy, shop 1 signed in
 * (-Dshop.id=N), then MainActivity under Robolectric; prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		new ShopServer(System.getProperty("shop.data", "stubs/shop.json"));
		int shopId = Integer.parseInt(System.getProperty("shop.id", "1"));
		// Stored under the same default-preferences key that EditProductGroupActivity reads, and
		// committed before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("shopId", shopId).commit();

		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Looks up the first tab's list and empty view, since initTabs opens tab 0 on start.
		final ListView list = (ListView) main.findViewById(R.id.lv_needpay);
		final View empty = main.findViewById(R.id.ll_default_need_pay);
		// Data arrives asynchronously. Either a filled list or a visible empty view ends the wait,
		// so a shop with no orders in this tab also finishes.
		ShopTestBase.waitFor(() -> !ShopTestBase.rows(list).isEmpty() || empty.getVisibility() == View.VISIBLE);

		System.out.println("标题: " + ((TextView) main.findViewById(R.id.tv_center)).getText() + "   ["
				+ ((TextView) main.findViewById(R.id.tv_right)).getText() + "]");
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.ll_tab);
		StringBuilder line = new StringBuilder("标签:");
		for (int i = 0; i < tabs.getChildCount(); i++) {
			String tab = ((TextView) tabs.getChildAt(i)).getText().toString();
			line.append(tabs.getChildAt(i).isSelected() ? " [" + tab + "]" : " " + tab);
		}
		System.out.println(line);
		if (empty.getVisibility() == View.VISIBLE) {
			System.out.println(ShopTestBase.texts(empty));
		}
		for (List<String> row : ShopTestBase.rows(list)) {
			System.out.println(String.join("  ", row));
		}
	}
}
