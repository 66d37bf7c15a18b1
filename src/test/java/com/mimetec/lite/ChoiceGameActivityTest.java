/*
 * Checks that the chooser's five action-bar tabs and its pager follow each other both ways, and
 * that the first start seeds the database.
 */
package com.mimetec.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.mimetec.lite.database.DatabaseDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChoiceGameActivityTest {

	@Test
	public void fiveTabsFollowThePagerAndFirstStartSeedsTheDatabase() {
		ChoiceGameActivity choice = Robolectric.setupActivity(ChoiceGameActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		ActionBar actionBar = choice.getActionBar();
		ViewPager pager = (ViewPager) choice.findViewById(R.id.pager);

		assertEquals(5, actionBar.getTabCount());
		assertEquals(0, pager.getCurrentItem());
		// Tab 2 moves the pager to page 2, and moving the pager to page 4 selects tab 4.
		actionBar.getTabAt(2).select();
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(4);
		assertEquals(4, actionBar.getSelectedNavigationIndex());

		// A second DAO on the same context reads what the first start stored: the default profile,
		// backwards and highlight set to 1, capture and king set to 0.
		DatabaseDAO db = new DatabaseDAO(choice);
		db.open();
		assertNotNull(db.getProfile("default"));
		assertEquals(1, db.getValue(ChoiceGameActivity.PARAM_BACKWARDS));
		assertEquals(0, db.getValue(ChoiceGameActivity.PARAM_CAPTURE));
		assertEquals(0, db.getValue(ChoiceGameActivity.PARAM_KING));
		assertEquals(1, db.getValue(ChoiceGameActivity.PARAM_HIGHLIGHT));
		db.close();
	}
}
