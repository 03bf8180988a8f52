/*
 * Checks that the free build's buy menu item opens the paid package's store page through a VIEW
 * intent, and that the paid flag stays off.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {

	@Test
	public void buyItemOpensTheFullVersionsStorePage() {
		MainActivity main = Screens.startApp();
		shadowOf(main).clickMenuItem(R.id.menu_buy);
		Intent store = Screens.nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.cybevel.chiefnotes", store.getDataString());
		// Clicking buy only opens the store page; the app stays in its free mode.
		assertFalse(Utils.isPaid);
	}
}
