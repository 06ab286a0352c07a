/*
 * Drives SearchActivity and CustomerInfoActivity against the shop server from ShopTestBase,
 * waiting for asynchronous responses with waitFor and reading list rows with rows. search() builds
 * a fresh SearchActivity and submits a phone number the way the keyboard's search action does.
 */
package cn.zennora.bryant.ttelife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.zennora.bryant.ttelife.xlistview.XListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8-10: searching a customer by phone, the customer's orders, analytics and the tinted status bar. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest extends ShopTestBase {

	private SearchActivity search(String phone) {
		SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
		EditText et_search = (EditText) activity.findViewById(R.id.et_search);
		shadowOf(activity).setCurrentFocus(et_search); // Robolectric does not track the focused view itself
		et_search.setText(phone);
		et_search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return activity;
	}

	@Test
	public void searchingAPhoneShowsTheCustomerAndOpensTheirOrders() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.tv_right).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

		final SearchActivity activity = search("13800000007");
		final View row = activity.findViewById(R.id.rl_search_customer);
		// Lookups are asynchronous, so the test waits for the customer row before reading it.
		waitFor(() -> row.getVisibility() == View.VISIBLE);
		assertEquals("13800000007", ((TextView) activity.findViewById(R.id.tv_number)).getText().toString());
		// The search screen must request a translucent status bar and have some direct child of
		// the decor view with a plain color background equal to R.color.tab.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
		int tint = activity.getResources().getColor(R.color.tab);
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		boolean tinted = false;
		for (int i = 0; i < decor.getChildCount(); i++) {
			Drawable background = decor.getChildAt(i).getBackground();
			tinted |= background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == tint;
		}
		assertTrue(tinted);

		// Tapping the found row must open that customer's orders with userId 7 and the phone
		// number as extras, which CustomerInfoActivity reads.
		row.performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CustomerInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(7, next.getIntExtra("userId", 0));
		assertEquals("13800000007", next.getStringExtra("telePhone"));

		// A number the server does not know gives the no-such-customer toast.
		search("13900000000");
		waitFor(() -> "暂无该客户".equals(ShadowToast.getTextOfLatestToast()));
		// With the server stopped, the same known number now ends in the network-error toast,
		// which shows that this toast comes from the failed request.
		stopServer();
		search("13800000007");
		waitFor(() -> "请检查您的网络".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void eachTabListsThatCustomersOrdersOfItsState() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerInfoActivity.class)
				.putExtra("userId", 7).putExtra("telePhone", "13800000007");
		final CustomerInfoActivity activity = Robolectric.buildActivity(CustomerInfoActivity.class, intent).setup().get();
		assertEquals("13800000007", ((TextView) activity.findViewById(R.id.tv_center)).getText().toString());

		// Tabs 0 to 2, their list ids, and the order numbers expected in each list's first column,
		// in order.
		int[] lists = { R.id.lv_allorder, R.id.lv_needpay, R.id.lv_needsend };
		String[] expected = { "A01 A02 A03 B01 D01", "A01 A02 A03", "B01" };
		for (int tab = 0; tab < lists.length; tab++) {
			((ViewGroup) activity.findViewById(R.id.ll_tab)).getChildAt(tab).performClick();
			final int id = lists[tab];
			// Each tap replaces the fragment, and the commit runs later, so the list is looked up
			// again until it exists and has rows.
			waitFor(() -> activity.findViewById(id) != null && rows((ListView) activity.findViewById(id)).size() > 0);
			List<String> orders = new ArrayList<String>();
			for (List<String> row : rows((ListView) activity.findViewById(id))) {
				orders.add(row.get(0));
			}
			assertEquals(Arrays.asList(expected[tab].split(" ")), orders);
		}

		((ViewGroup) activity.findViewById(R.id.ll_tab)).getChildAt(5).performClick();
		// Tab 5 holds the closed orders; for this customer it shows its empty view instead of
		// rows.
		waitFor(() -> activity.findViewById(R.id.ll_default_had_closed) != null
				&& activity.findViewById(R.id.ll_default_had_closed).getVisibility() == View.VISIBLE);
	}

	@Test
	public void failedRequestsKeepTheCustomersListInStep() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerInfoActivity.class).putExtra("userId", 8);
		final CustomerInfoActivity activity = Robolectric.buildActivity(CustomerInfoActivity.class, intent).setup().get();
		final XListView list = (XListView) activity.findViewById(R.id.lv_allorder);
		waitFor(() -> rows(list).size() == 20);

		// Loading more after a failed try must end with 21 rows, the last one (index 20) being
		// E01.
		loadMoreAfterAFailedTry(list);
		waitFor(() -> rows(list).size() == 21);
		assertEquals("E01", rows(list).get(20).get(0));

		scrollWhileAFailedRefreshEmptiesTheList(list);
		// Once the failed refresh has emptied the list, the all-orders empty view must be visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_default_all_order).getVisibility());
	}
}
