package com.pririzo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pririzo.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a user does, against the two server stand-ins: MainActivity opens with the
 * opening movie, Back ends it, the title screen shows, a tap signs in and opens the main screen.
 * Writes target/title.png and target/main.png. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		AppDriver servers = new AppDriver().start();
		try {
			MainActivity activity = AppDriver.openTitle();
			screenshot(activity, "title.png");
			screenshot(AppDriver.openMainScreenFrom(activity), "main.png");
		} finally {
			servers.stop();
		}
	}

	private static void screenshot(MainActivity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
