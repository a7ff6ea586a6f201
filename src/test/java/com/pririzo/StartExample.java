package com.pririzo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.pririzo.activity.MainActivity;
import com.pririzo.fragment.MainFragment;
import com.pririzo.stub.GameServerStub;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.evbelio.stub.AteamIdServerStub;
import jp.pririzo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		GameServerStub gameServer = new GameServerStub();
		AteamIdServerStub ateamIdServer = new AteamIdServerStub();
		gameServer.start();
		ateamIdServer.start();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			shadowOf(Looper.getMainLooper()).idle();
			screenshot(activity, "title.png");

			activity.findViewById(R.id.title_screen).performClick();
			long end = System.currentTimeMillis() + 20000;
			while (!(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MainFragment)
					&& System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MainFragment);
			screenshot(activity, "main.png");
		} finally {
			ateamIdServer.stop();
			gameServer.stop();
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
