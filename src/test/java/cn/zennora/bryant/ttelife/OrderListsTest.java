/*
 * Checks the shop's order tabs on MainActivity against the local shop server: which orders each
 * tab lists, paging by the footer and by pulling down, recovery after failed requests and
 * lifecycle changes, and opening one order's detail. The tests share openTab and the main field,
 * plus the ShopTestBase helpers that pump the main looper, read row texts and simulate taps and
 * drags. The unpaid tab is the start tab and shows a first page of 20 rows, with one more arriving
 * on load more.
 */
package cn.zennora.bryant.ttelife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.zennora.bryant.ttelife.xlistview.XListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-4: the shop's order tabs, refresh and load more, and the order detail. */
@RunWith(RobolectricTestRunner.class)
public class OrderListsTest extends ShopTestBase {

	/**
	 * The activity last opened; each openTab call replaces it with a new MainActivity, and lambdas
	 * and later lookups read it from here.
	 */
	private MainActivity main;

	/**
	 * tab is the child index inside ll_tab; the list is fetched only after waitFor sees it, since
	 * it need not exist right after the click.
	 */
	private XListView openTab(int tab, int listId) throws Exception {
		main = Robolectric.setupActivity(MainActivity.class);
		((ViewGroup) main.findViewById(R.id.ll_tab)).getChildAt(tab).performClick();
		waitFor(() -> main.findViewById(listId) != null);
		return (XListView) main.findViewById(listId);
	}

	@Test
	public void startsOnTheShopsUnpaidOrders() throws Exception {
		main = Robolectric.setupActivity(MainActivity.class);
		final XListView list = (XListView) main.findViewById(R.id.lv_needpay);
		waitFor(() -> rows(list).size() == 20);

		assertEquals("订单管理", ((TextView) main.findViewById(R.id.tv_center)).getText().toString());
		assertTrue(((ViewGroup) main.findViewById(R.id.ll_tab)).getChildAt(0).isSelected());
		// The seven texts of row 0 are those of order A01, read by rows from every TextView of its
		// row view in order.
		assertEquals(Arrays.asList("A01", "待付款", "米1", "1.50", "1", "2026-12-01", "10:01:30"), rows(list).get(0));
	}

	@Test
	public void eachTabShowsItsStateAndEmptyOrFailedShowsTheDefaultView() throws Exception {
		// Pairs of tab index and list id; tab 3 is left out because it has no orders and is
		// checked for its default view below.
		int[][] tabs = { { 1, R.id.lv_needsend }, { 2, R.id.lv_hadsend }, { 4, R.id.lv_needclosed } };
		String[][] expected = { { "B01", "待发货" }, { "C01", "已发货" }, { "E01", "已取消" } };
		for (int i = 0; i < tabs.length; i++) {
			final XListView list = openTab(tabs[i][0], tabs[i][1]);
			waitFor(() -> rows(list).size() == 1);
			// Only the first two texts, order number and state, are compared.
			assertEquals(Arrays.asList(expected[i]), rows(list).get(0).subList(0, 2));
		}

		// The finished tab has no orders, so only its ll_default_finish view is awaited.
		openTab(3, R.id.lv_hadfinish);
		final View empty = main.findViewById(R.id.ll_default_finish);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);

		// With the server stopped the request fails, and a fresh sent tab must show
		// ll_default_had_send instead of rows.
		stopServer();
		openTab(2, R.id.lv_hadsend);
		final View failed = main.findViewById(R.id.ll_default_had_send);
		waitFor(() -> failed.getVisibility() == View.VISIBLE);
	}

	@Test
	public void loadMoreAppendsTheNextPageAndPullingDownReloadsTheFirst() throws Exception {
		main = Robolectric.setupActivity(MainActivity.class);
		final XListView list = (XListView) main.findViewById(R.id.lv_needpay);
		waitFor(() -> rows(list).size() == 20);

		// Load more appends page 2 after page 1, so A20 stays at index 19 and A21 follows it.
		loadMore(list);
		waitFor(() -> rows(list).size() == 21);
		assertEquals("A20", rows(list).get(19).get(0));
		assertEquals("A21", rows(list).get(20).get(0));

		// Advances the clock 100 ms so queued delayed work runs; the list's first child view must
		// then be 0 high.
		idleFor(100);
		assertEquals(0, list.getChildAt(0).getHeight());
		// A 200 pixel drag down from y 10, through 110 to 210, then released.
		drag(list, 10, 210);
		// Measuring and laying out by hand applies the new height at once, as no frame is drawn
		// here.
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		assertTrue(list.getChildAt(0).getHeight() > 0);
		// Advancing a second lets the refresh run; its first page replaces the 21 rows, so 20
		// remain, starting again at A01.
		idleFor(1000);
		waitFor(() -> rows(list).size() == 20);
		assertEquals("A01", rows(list).get(0).get(0));
	}

	@Test
	public void failedRequestsAndReturningToTheScreenKeepTheListInStep() throws Exception {
		// Kept as a controller so the test can drive pause, stop and restart later.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		final XListView list = (XListView) main.findViewById(R.id.lv_needpay);
		waitFor(() -> rows(list).size() == 20);

		// A failed load more followed by a good one must add exactly one row, so the failure
		// neither skipped page 2 nor added it twice.
		loadMoreAfterAFailedTry(list);
		waitFor(() -> rows(list).size() == 21);

		// Coming back to the screen reloads the first page, dropping the row that load more added.
		controller.pause().stop().restart().start().resume();
		waitFor(() -> rows(list).size() == 20);
		assertEquals("A01", rows(list).get(0).get(0));

		// The helper stops the server, pulls down and runs tasks one at a time until the adapter
		// empties, then drags up; afterwards the unpaid tab must show ll_default_need_pay.
		scrollWhileAFailedRefreshEmptiesTheList(list);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_default_need_pay).getVisibility());
	}

	@Test
	public void tappingARowShowsThatOrder() throws Exception {
		main = Robolectric.setupActivity(MainActivity.class);
		final ListView list = (ListView) main.findViewById(R.id.lv_needpay);
		waitFor(() -> rows(list).size() == 20);
		// Position 2 of the list's own adapter is the second order, A02, one position after the
		// rows index, as a header sits before them.
		list.performItemClick(null, 2, 2);

		// Only the order number is passed; the detail fetches that order itself and shows it in
		// the same row layout.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("A02", next.getStringExtra("orderNo"));
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, next).setup().get();
		final ListView order = (ListView) detail.findViewById(R.id.lv_order);
		waitFor(() -> rows(order).size() == 1);
		assertEquals(Arrays.asList("A02", "待付款", "米2", "2.50", "2", "2026-12-02", "10:02:30"), rows(order).get(0));

		// X99 matches no order in the data, so the server answers Status 300 with no Result, and
		// the detail must toast the text awaited below.
		next.putExtra("orderNo", "X99");
		Robolectric.buildActivity(OrderDetailActivity.class, next).setup();
		waitFor(() -> "暂无该订单".equals(ShadowToast.getTextOfLatestToast()));
	}
}
