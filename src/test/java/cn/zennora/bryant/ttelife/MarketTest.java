/*
 * Drives the market tab, the product detail screen and the group picker against the local shop
 * server that ShopTestBase starts on src/test/data/shop.json. Each test first opens a screen
 * through openMarket or openDetail, which pump the main looper until the rows or fields filled by
 * network answers appear, and only then asserts on texts, started intents and visibility. The
 * server keeps its data in memory, so a group saved in one step is what the next screen asking for
 * that product receives.
 */
package cn.zennora.bryant.ttelife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopapi.ShopServer;

/** Jobs 5-7: the market tab, the product detail and changing a product's group. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest extends ShopTestBase {

	/**
	 * Casts the view to TextView, so an id of a view of another kind fails with a
	 * ClassCastException rather than giving text.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Tab 5 of ll_tab is the market; the list is looked up only after waitFor sees it, and the
	 * method returns once rows, which leaves out header and footer, counts both products of the
	 * test data.
	 */
	private ListView openMarket() throws Exception {
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((ViewGroup) main.findViewById(R.id.ll_tab)).getChildAt(5).performClick();
		waitFor(() -> main.findViewById(R.id.xListViewMarketSelectGood) != null);
		final ListView list = (ListView) main.findViewById(R.id.xListViewMarketSelectGood);
		waitFor(() -> rows(list).size() == 2);
		return list;
	}

	/**
	 * Returns only when both name and group fields hold text, so callers can assert on every field
	 * without racing the product info request.
	 */
	private ProductDetailActivity openDetail(Intent intent) throws Exception {
		final ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
		waitFor(() -> text(detail, R.id.et_name).length() > 0 && text(detail, R.id.et_group).length() > 0);
		return detail;
	}

	@Test
	public void marketListsTheShopsProductsAndReloadsOnBroadcast() throws Exception {
		final ListView list = openMarket();
		// Each row's first three texts are the ones the detail later shows in et_name, et_price
		// and et_storage for the same product.
		assertEquals(Arrays.asList(Arrays.asList("大米", "59.00", "120"), Arrays.asList("鸡蛋", "36.00", "80")), rows(list));
		// The footer tap loads another page; waiting until the queue holds no request keeps that
		// answer from arriving after the server below is replaced.
		loadMore(list);
		waitFor(() -> !pending());

		// Copies the test data with the first product renamed into a temp file and serves it from
		// a new server, whose constructor points the proxy settings at its own port.
		JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/data/shop.json")), "UTF-8"));
		data.getJSONArray("products").getJSONObject(0).put("ProductName", "新米");
		File changed = File.createTempFile("shop", ".json");
		Files.write(changed.toPath(), data.toJSONString().getBytes("UTF-8"));
		stopServer();
		server = new ShopServer(changed.getPath());

		// The wait passes only once the list is still two rows long and row 0 shows the new name,
		// so the broadcast must have made the market load again.
		LocalBroadcastManager.getInstance(list.getContext()).sendBroadcast(new Intent("android.intent.action.shangjia"));
		waitFor(() -> rows(list).size() == 2 && rows(list).get(0).get(0).equals("新米"));
	}

	@Test
	public void tappingAProductShowsItsDetail() throws Exception {
		ListView list = openMarket();
		// Position 1 of the list's own adapter, header included, is the first product: the detail
		// it opens carries id 1 and shows the name that rows puts at index 0.
		list.getAdapter().getView(1, null, list).performClick();
		// The start is read from the application's shadow because this test holds only the list,
		// not the activity that started the detail.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("EditproductId"));

		final ProductDetailActivity detail = openDetail(next);
		// ids and expected are paired by index, eight fields in all.
		int[] ids = { R.id.et_name, R.id.et_price, R.id.et_storage, R.id.et_yunfei, R.id.et_describe, R.id.et_group, R.id.et_cost, R.id.et_sale };
		String[] expected = { "大米", "59.00", "120", "79.00", "新米", "粮油", "45.00", "55.00" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(expected[i], text(detail, ids[i]));
		}
		final GridView grid = (GridView) detail.findViewById(R.id.gridview);
		// Waits until the picture grid has laid out one child.
		waitFor(() -> grid.getChildCount() == 1);

		View state = detail.findViewById(R.id.ll_state);
		// iv_open toggles ll_state between VISIBLE and GONE, so two clicks bring it back.
		assertEquals(View.VISIBLE, state.getVisibility());
		detail.findViewById(R.id.iv_open).performClick();
		assertEquals(View.GONE, state.getVisibility());
		detail.findViewById(R.id.iv_open).performClick();
		assertEquals(View.VISIBLE, state.getVisibility());
		detail.findViewById(R.id.iv_left).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void pickingAGroupSavesItAndShowsTheDetailAgain() throws Exception {
		// The intent carries only the product id, the same extra the market sets.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("EditproductId", "1");
		ProductDetailActivity detail = openDetail(intent);
		// rl_group opens the group picker and hands it the product's current name as new_name.
		detail.findViewById(R.id.rl_group).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivity();
		assertEquals(EditProductGroupActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("大米", edit.getStringExtra("new_name"));

		final EditProductGroupActivity groups = Robolectric.buildActivity(EditProductGroupActivity.class, edit).setup().get();
		final ListView list = (ListView) groups.findViewById(R.id.lv_group);
		// The picker's adapter items are the group names, and index 1 is the shop's second group.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("禽蛋", list.getAdapter().getItem(1));
		// Picking row 1 sends the edit; the wait below gives that request time to be answered, and
		// both the picker and the detail that opened it must end up finishing.
		list.performItemClick(null, 1, 1);
		waitFor(() -> groups.isFinishing());
		assertTrue(detail.isFinishing());

		// The picker reopens the detail with the chosen group's name and id 2 as extras.
		Intent again = shadowOf(groups).getNextStartedActivity();
		assertEquals("禽蛋", again.getStringExtra("categoryName"));
		assertEquals("2", again.getStringExtra("productCategoryId"));
		// The first intent holds no group extras, so its detail showing the new group proves the
		// server kept the change, which it does by updating its in-memory product on
		// editproductcategory.
		assertEquals("禽蛋", text(openDetail(again), R.id.et_group));
		assertEquals("禽蛋", text(openDetail(intent), R.id.et_group));
	}
}
