/*
 * Robolectric tests for push and local notifications. A Firebase messaging event must post a
 * notification that opens MainActivity, and a new token must end up in the log. A JSON list of
 * items, saved through the page bridge or directly, starts LocalNotificationService, which
 * replaces the scheduled alarms with the future items and records them as registered. A fired
 * alarm's pending intent reaches LocalNotificationReceiver, which posts that item's notification.
 * Results are read through shadow notification and alarm managers of the one application, and
 * runService must follow each save, since a save only records a service start that nothing runs
 * until the test does.
 */
package com.pririzo.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.pririzo.AppDriver;
import com.pririzo.PreferenceManager;
import com.pririzo.activity.MainActivity;
import com.pririzo.fragment.JavascriptBridge;
import com.pririzo.fragment.WebViewFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	/**
	 * The same Application backs every system service shadow below, so alarms and notifications
	 * made by the code under test are visible here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured once per test instance and used as the base for item times: now + 60000 is a minute
	 * ahead and now - 60000 a minute behind, and the service schedules no alarm for the second.
	 */
	private final long now = System.currentTimeMillis();

	private ShadowNotificationManager nm() {
		return shadowOf(app.getSystemService(NotificationManager.class));
	}

	private ShadowAlarmManager am() {
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	/**
	 * Builds one item's JSON by plain concatenation, so msg must not hold quotes or backslashes;
	 * item(1, "a", 5) gives {"categoryId":1,"message":"a","when":5}.
	 */
	private static String item(int id, String msg, long when) {
		return "{\"categoryId\":" + id + ",\"message\":\"" + msg + "\",\"when\":" + when + "}";
	}

	/** Runs the service the last save started, as Android would. */
	private void runService() {
		// Pops the oldest recorded service start; if no save started one it is null and the next
		// line fails.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocalNotificationService.class.getName(), started.getComponent().getClassName());
		// Builds the service with the same intent and calls onHandleIntent directly, standing in
		// for the worker thread Android would use.
		Robolectric.buildService(LocalNotificationService.class, started).create().get().onHandleIntent(started);
	}

	private static String text(Notification n) {
		// String.valueOf keeps a missing text extra from throwing; the tests compare against the
		// message or an empty string.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The service Firebase starts for MESSAGING_EVENT posts a push as a notification opening MainActivity and logs a new token. */
	@Test
	public void pushMessage() throws Exception {
		// Finds the app's own service for the Firebase messaging action through the package
		// manager instead of naming the class, then builds it under Robolectric.
		String name = app.getPackageManager().resolveService(
				new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name;
		FirebaseMessagingService s = Robolectric.buildService(
				Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
		// The data extra "message" must become the text of the notification under id 0x15A, on the
		// channel named by the string resource, and that channel must exist.
		s.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello"));
		Notification n = nm().getNotification(0x15A);
		assertEquals("Hello", text(n));
		assertEquals(app.getString(jp.pririzo.R.string.default_notification_channel_id), n.getChannelId());
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// A push without a message extra replaces the one notification under the same id with
		// empty text rather than adding a second.
		s.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("other", "y"));
		assertEquals(1, nm().size());
		assertEquals("", text(nm().getNotification(0x15A)));

		// A NEW_TOKEN intent must end in a log line under WebViewFragment.TAG that holds the
		// token.
		s.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok1"));
		assertTrue(ShadowLog.getLogsForTag(WebViewFragment.TAG).stream()
				.anyMatch(l -> l.msg.contains("tok1")));
	}

	/** The page bridge saves the list; the service replaces the alarms with the future items. */
	@Test
	public void bridgeSchedulesAlarms() throws Exception {
		// The bridge only exists once the main screen is open, so this test needs the full driver
		// and a signed-in screen.
		AppDriver d = new AppDriver().start();
		try {
			MainActivity a = AppDriver.openMainScreen();
			WebViewFragment f = (WebViewFragment) a.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
			WebView web = f.getWebView();
			// Fetches the bridge from the web view shadow under the name the page uses, and calls
			// it as page script would.
			JavascriptBridge bridge = (JavascriptBridge) shadowOf(web).getJavascriptInterface(JavascriptBridge.NAME);
			// Items 1 and 3 lie ahead and item 2 a minute behind: the saved list keeps all three,
			// but the service schedules and registers only two.
			bridge.setLocalNotifications("[" + item(1, "a", now + 60000) + "," + item(2, "b", now - 60000) + ","
					+ item(3, "c", now + 90000) + "]");
			assertEquals(3, LocalNotifications.load(a).size());
			runService();
			List<ScheduledAlarm> alarms = am().getScheduledAlarms();
			assertEquals(2, alarms.size());
			assertEquals(2, RegisteredLocalNotifications.load(a).size());
			// A second save must drop the earlier alarms, leaving only item 4 at now + 120000 as
			// an RTC_WAKEUP alarm with one registration.
			bridge.setLocalNotifications("[" + item(4, "d", now + 120000) + "]");
			runService();
			alarms = am().getScheduledAlarms();
			assertEquals(1, alarms.size());
			assertEquals(now + 120000, alarms.get(0).getTriggerAtMs());
			assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
			List<LocalNotificationItem> reg = RegisteredLocalNotifications.load(a);
			assertEquals(1, reg.size());
			assertEquals(4, reg.get(0).categoryId);
		} finally {
			// In finally so the driver is stopped even when an assertion fails.
			d.stop();
		}
	}

	/** A fired alarm makes the receiver post the item's notification. */
	@Test
	public void alarmPostsNotification() throws Exception {
		// Saving directly, without the bridge, also starts the service.
		LocalNotifications.save(app, "[" + item(7, "Ready", now + 5000) + "]");
		runService();
		// Sends the alarm's PendingIntent as the alarm manager would at its time; idle then lets
		// the main looper deliver it to the receiver.
		am().getNextScheduledAlarm().operation.send();
		AppDriver.idle();
		// The notification id is the item's categoryId, 7, and its when is the item's time rather
		// than the moment the alarm fired.
		Notification n = nm().getNotification(7);
		assertEquals("Ready", text(n));
		assertEquals(now + 5000, n.when);
		assertEquals(app.getString(jp.pririzo.R.string.app_name),
				String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		// Local items use the channel "default", while pushes use the channel named by the string
		// resource.
		assertEquals("default", n.getChannelId());
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Menu item 10 toggles the notification choice. */
	@Test
	public void menuTogglesNotifications() {
		// Notifications start disabled; each selection of menu id 10 is reported handled and flips
		// the stored choice.
		PreferenceManager pm = PreferenceManager.getInstance();
		MainActivity a = AppDriver.openTitle();
		assertFalse(pm.isNotificationEnabled(a));
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(10)));
		assertTrue(pm.isNotificationEnabled(a));
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(10)));
		assertFalse(pm.isNotificationEnabled(a));
	}

	/** Same id and time with other text are two alarms; bad JSON keeps the list; an empty list clears. */
	@Test
	public void scheduleRules() {
		// Two items share categoryId 1 and time but differ in text, and both become alarms, so id
		// and time alone do not merge them.
		LocalNotifications.save(app, "[" + item(1, "a", now + 9000) + "," + item(1, "b", now + 9000) + "]");
		runService();
		assertEquals(2, am().getScheduledAlarms().size());
		// An item without categoryId or when rejects the whole save: no service starts and the
		// earlier two-item list stays stored.
		LocalNotifications.save(app, "[{\"message\":\"x\"}]");
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(2, LocalNotifications.load(app).size());
		// An empty array is accepted and, once the service runs, clears every alarm and
		// registration.
		LocalNotifications.save(app, "[]");
		runService();
		assertEquals(0, am().getScheduledAlarms().size());
		assertEquals(0, RegisteredLocalNotifications.load(app).size());
	}

	/** Other actions are ignored; a missing time shows the current time. */
	@Test
	public void receiverRules() {
		LocalNotificationReceiver r = new LocalNotificationReceiver();
		// An intent with any other action posts nothing, even with a message.
		r.onReceive(app, new Intent("other").putExtra("message", "m"));
		assertEquals(0, nm().size());
		// Without a when extra the notification time falls between the test's start and the moment
		// of the check.
		r.onReceive(app, new Intent(LocalNotificationService.ACTION_NOTIFY).putExtra("id", 3).putExtra("message", "m"));
		long when = nm().getNotification(3).when;
		assertTrue(when >= now && when <= System.currentTimeMillis());
	}
}
