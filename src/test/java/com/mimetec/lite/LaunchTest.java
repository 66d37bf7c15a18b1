/*
 * Checks the launch path: a launcher intent limited to the app's own package resolves to
 * MainActivity, and after the main looper drains, MainActivity has started ChoiceGameActivity and
 * is finishing.
 */
package com.mimetec.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensChooserWhenTheAdFailsAndFinishes() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launcher, 0).activityInfo.name);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Draining the main looper runs the work MainActivity posted during setup, so the started
		// activity is read only after that.
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ChoiceGameActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
