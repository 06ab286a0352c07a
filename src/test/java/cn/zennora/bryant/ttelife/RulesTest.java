/*
 * Checks two rules the screens rely on: cancelling by tag reaches only that tag's Volley requests,
 * and the product screen's static list of temp images survives saving its state and a new start.
 */
package cn.zennora.bryant.ttelife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import cn.zennora.bryant.ttelife.album.ImageItem;
import cn.zennora.bryant.ttelife.application.RequestManager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the screens rest on: cancelling a screen's requests, and keeping the product's temp images. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends ShopTestBase {

	@Test
	public void cancelRequestCancelsOnlyThatTagsRequests() {
		// Stopping the queue first leaves both requests queued without being sent, so their null
		// listeners are never called and only the cancel flags change.
		RequestManager.sRequestQueue.stop();
		Request<?> mine = new StringRequest("http://api.shop.example/a", null, null);
		Request<?> other = new StringRequest("http://api.shop.example/b", null, null);
		RequestManager.addRequest(mine, this);
		RequestManager.addRequest(other, "another screen");
		// The test object itself is the tag, so the request tagged with another screen's string
		// must stay untouched.
		RequestManager.cancelRequest(this);
		assertTrue(mine.isCanceled());
		assertFalse(other.isCanceled());
	}

	@Test
	public void tempImagesSurviveSavingStateAndANewStart() {
		ImageItem item = new ImageItem();
		item.sourcePath = "/sdcard/DCIM/a.jpg";
		ProductDetailActivity.mDataList.clear();
		ProductDetailActivity.mDataList.add(item);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("EditproductId", "1");
		// State is saved into a fresh Bundle that is never passed to the next start.
		Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().saveInstanceState(new Bundle());

		// Replacing the static list empties it; the second start must still bring back the one
		// item with its source path.
		ProductDetailActivity.mDataList = new ArrayList<ImageItem>();
		Robolectric.buildActivity(ProductDetailActivity.class, intent).setup();
		assertEquals(1, ProductDetailActivity.mDataList.size());
		assertEquals("/sdcard/DCIM/a.jpg", ProductDetailActivity.mDataList.get(0).sourcePath);
	}
}
