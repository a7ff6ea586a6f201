package com.pririzo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;
import com.pririzo.activity.MainActivity;
import com.pririzo.fragment.MainFragment;
import com.pririzo.fragment.WebViewFragment;
import com.pririzo.stub.GameServerStub;

import java.util.function.BooleanSupplier;

import jp.co.evbelio.stub.AteamIdServerStub;
import jp.pririzo.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as a user does, for the tests and the start example: starts the two server
 * stand-ins, launches MainActivity, ends the opening movie with Back and taps the title.
 */
public final class AppDriver {

	public final GameServerStub gameServer = new GameServerStub();
	public final AteamIdServerStub ateamIdServer = new AteamIdServerStub();

	/** Starts both stand-ins; call {@link #stop()} in the test's @After. */
	public AppDriver start() throws Exception {
		gameServer.start();
		ateamIdServer.start();
		return this;
	}

	public void stop() {
		ateamIdServer.stop();
		gameServer.stop();
	}

	/** Sets up MainActivity (opening movie on screen) with only the given purchases owned in the store. */
	public static ActivityController<MainActivity> build(Purchase... owned) {
		IabHelper.clearOwnedPurchases();
		for (Purchase purchase : owned) {
			IabHelper.addOwnedPurchase(purchase);
		}
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Launches MainActivity (opening movie on screen) with only the given purchases owned. */
	public static MainActivity launch(Purchase... owned) {
		return build(owned).get();
	}

	/** Launches MainActivity and ends the opening movie with Back: the title screen shows. */
	public static MainActivity openTitle(Purchase... owned) {
		MainActivity activity = launch(owned);
		pressBack(activity);
		return activity;
	}

	/** Launches, ends the movie, taps the title and waits until the main screen has opened. */
	public static MainActivity openMainScreen(Purchase... owned) {
		return openMainScreenFrom(openTitle(owned));
	}

	/** Taps the title screen of the activity and waits until the main screen has opened. */
	public static MainActivity openMainScreenFrom(MainActivity activity) {
		activity.findViewById(R.id.title_screen).performClick();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MainFragment
				&& activity.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG) != null);
		return activity;
	}

	public static boolean pressBack(MainActivity activity) {
		boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		return handled;
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background work included), for at most 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			idle();
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}
}
