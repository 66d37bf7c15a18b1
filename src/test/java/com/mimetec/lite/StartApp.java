/*
 * Runs the launch with native graphics, so drawing the chooser produces real pixels rather than a
 * no-op. The activities are built one after the other, each followed by a drained main looper, so
 * the started intent and the finished layout are both in place. The chooser's decor view is then
 * drawn onto a bitmap of its own measured size and written out.
 */
package com.mimetec.lite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of starting the app: the launcher intent starts MainActivity, which runs until
 * it opens ChoiceGameActivity; that screen is drawn to target/screenshots/choice.png.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.mimetec.lite");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// MainActivity has started its next screen only once the looper has drained.
		Intent next = shadowOf(main).getNextStartedActivity();
		ChoiceGameActivity choice = Robolectric.buildActivity(ChoiceGameActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View decor = choice.getWindow().getDecorView();
		// The decor view's width and height come from the layout done during setup and the idle
		// after it.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/choice.png");
		// Creates target/screenshots if it is missing, so the file can be opened.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so Android ignores the quality argument of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
