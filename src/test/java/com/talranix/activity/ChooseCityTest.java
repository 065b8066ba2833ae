/*
 * Checks the city chooser flow between MainActivity and ChooseCityActivity under Robolectric. A
 * chooser is only recorded as started, so the test builds it from the captured intent, waits for
 * its four rows, clicks or leaves, and hands the result back to MainActivity with receiveResult.
 * The first test checks that a picked city is shown and reused on the next start; the second
 * checks that leaving without a pick, when no city is saved, closes the app.
 */
package com.talranix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.TestSupport;
import com.talranix.Wallpaper.R;
import com.talranix.utils.CrashHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Choosing the home city from the start and from the title bar. */
@RunWith(RobolectricTestRunner.class)
public class ChooseCityTest {

	@Before
	public void setUp() {
		// Gives each test a fresh backend and clears the app's static flags.
		TestSupport.backend();
		// Closes the activities that earlier tests left in CrashHandler's list, so each test
		// starts with none.
		CrashHandler.finish();
	}

	/** The chooser that main opened (request 1), with the cities of the backend's area list loaded. */
	private ListView chooser(MainActivity main, Activity[] holder) {
		IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ChooseCityActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(1, opened.requestCode);
		// The captured intent is used to build the chooser, so it gets the same extras that
		// MainActivity sent.
		holder[0] = Robolectric.buildActivity(ChooseCityActivity.class, opened.intent).setup().get();
		ListView list = (ListView) holder[0].findViewById(R.id.lv_city);
		// The rows arrive through the app's worker threads, which answer via the main looper;
		// waitUntil runs that looper until all four rows exist.
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 4);
		return list;
	}

	private static String title(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.tv_title)).getText().toString();
	}

	private static void returnTo(MainActivity main, Activity chooser) {
		// The chooser's result code and intent are passed to MainActivity as its onActivityResult
		// would receive them.
		shadowOf(main).receiveResult(new Intent(main, ChooseCityActivity.class), shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
	}

	@Test
	public void pickedCityIsShownAndKeptForTheNextStart() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity[] chooser = new Activity[1];
		ListView list = chooser(main, chooser);
		// the cities sorted by their letter
		assertEquals("北京市", title(list, 0));
		assertEquals("东莞市", title(list, 1));
		assertEquals("深圳市", title(list, 3));
		list.getChildAt(3).findViewById(R.id.tv_title).performClick();
		// A click on a row ends the chooser at once, so its result is already set.
		assertTrue(chooser[0].isFinishing());
		returnTo(main, chooser[0]);
		assertEquals("深圳市", ((TextView) main.findViewById(R.id.tv_address)).getText().toString());

		// Clears the recorded starts, so the check on next sees only what next itself started.
		shadowOf(main).clearNextStartedActivities();
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("深圳市", ((TextView) next.findViewById(R.id.tv_address)).getText().toString());
		// Nothing is started because the saved city makes the chooser unnecessary.
		assertEquals(null, shadowOf(next).getNextStartedActivity());
		// the title-bar city button opens the chooser again
		next.findViewById(R.id.ll_city).performClick();
		chooser(next, chooser);
	}

	@Test
	public void leavingWithoutAPickAndNoSavedCityClosesTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity[] chooser = new Activity[1];
		chooser(main, chooser);
		chooser[0].findViewById(R.id.rl_back).performClick();
		// The default is true, so the assertion passes only if the extra is present and false.
		assertFalse(shadowOf(chooser[0]).getResultIntent().getBooleanExtra("isSelect", true));
		returnTo(main, chooser[0]);
		// With no city picked and none saved, MainActivity finishes itself.
		assertTrue(main.isFinishing());
	}
}
