package cn.zennora.bryant.ttelife;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.zennora.bryant.ttelife.application.RequestManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import shopapi.ShopServer;

/** Starts the shop stand-in on the test data as the app's proxy, signs shop 1 in, and cleans up the app's singletons. */
public abstract class ShopTestBase {

	protected ShopServer server;

	@Before
	public void startServer() throws Exception {
		server = new ShopServer("src/test/data/shop.json");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("shopId", 1).commit();
	}

	@After
	public void stopAll() {
		stopServer();
		RequestManager.sRequestQueue.stop();
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	protected void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper (and delayed tasks up to the given time) until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Whether the app's Volley queue still holds a request whose answer it has not handed over. */
	public static boolean pending() {
		final boolean[] any = { false };
		RequestManager.sRequestQueue.cancelAll(request -> {
			any[0] = true;
			return false;
		});
		return any[0];
	}

	/** Taps the list's footer and lets its one-second delay pass. */
	public static void loadMore(ListView list) {
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		idleFor(1000);
	}

	/** Drags a finger over the list from one height to another and lets go. */
	public static void drag(ListView list, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float[] ys = { from, (from + to) / 2, to, to };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 50, ys[i], 0));
		}
	}

	/** Loads more while the server is down, waits for the failure, then loads more again with the server back. */
	protected void loadMoreAfterAFailedTry(ListView list) throws Exception {
		stopServer();
		loadMore(list);
		waitFor(() -> !pending());
		server = new ShopServer("src/test/data/shop.json");
		loadMore(list);
	}

	/** Pulls down to refresh with the server down, and scrolls the list up right as the refresh empties its adapter. */
	protected void scrollWhileAFailedRefreshEmptiesTheList(ListView list) throws Exception {
		stopServer();
		drag(list, 10, 210);
		idleFor(999);
		for (int i = 0; !rows(list).isEmpty(); i++) {
			assertTrue("never emptied", i < 1000);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		drag(list, 300, 100);
		waitFor(() -> !pending());
	}

	/** The texts of each row that the list's own adapter shows, header and footer left out. */
	public static List<List<String>> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(texts(adapter.getView(i, null, list)));
		}
		return rows;
	}

	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
