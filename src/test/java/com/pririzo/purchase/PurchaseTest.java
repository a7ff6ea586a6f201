/*
 * Robolectric tests of in-app purchase, from the shop screen to the game server. A pick sends
 * purchase.request and starts the store flow with request code 1000, and the result given to
 * onActivityResult consumes the purchase, then completes and logs it on the server. Start-up
 * consumes owned purchases and resends saved transactions. DarknessBilling's failure branches are
 * driven by pointing its resource URLs at paths the stub answers wrongly or not at all. Outcomes
 * are checked through the requests the stub recorded and the inventory queried through the
 * activity's IabHelper.
 */
package com.pririzo.purchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.view.ViewGroup;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;
import com.pririzo.AppDriver;
import com.pririzo.PreferenceManager;
import com.pririzo.activity.MainActivity;
import com.pririzo.fragment.PurchaseFragment;
import com.pririzo.resource.ResourceManager;
import com.pririzo.stub.GameServerStub;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.sdk.adware.Adware;
import jp.co.evbelio.sdk.adware.Adwares;
import jp.pririzo.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private final AppDriver d = new AppDriver();
	/**
	 * Argument arrays captured from the proxied ad tracker's onPurchaseCompleted calls.
	 */
	private final List<Object[]> bought = new ArrayList<>();
	private Context c;

	@Before
	public void setUp() throws Exception {
		c = RuntimeEnvironment.getApplication();
		d.start();
	}

	@After
	public void tearDown() {
		d.stop();
	}

	private static String order(String id, String sku, String payload, boolean token) throws Exception {
		JSONObject o = new JSONObject().put("orderId", id).put("productId", sku).put("developerPayload", payload);
		// With token false, purchaseToken is left out, and the consume step then reports
		// IABHELPER_MISSING_TOKEN.
		return (token ? o.put("purchaseToken", "t" + id) : o).toString();
	}

	private boolean sent(String path, String s) {
		// Matches on the text of a recorded request's params, so sent("/purchase/complete", "o1")
		// is true for any request to that path whose params mention o1.
		for (GameServerStub.RecordedRequest r : d.gameServer.getRequests(path))
			if (r.params.toString().contains(s)) return true;
		return false;
	}

	private static List<String> owned(MainActivity a) {
		List<String> r = new ArrayList<>();
		// The query is asynchronous; idle runs the queued work so the listener has filled r before
		// it is returned.
		a.getInAppBillingHelper().queryInventoryAsync((x, inv) -> {
			for (Purchase p : inv.getAllPurchases()) r.add(p.getOrderId());
		});
		AppDriver.idle();
		return r;
	}

	private static MainActivity shop() {
		MainActivity a = AppDriver.openMainScreen();
		// The shop is reached through the sub-menu shop button on the main screen.
		a.findViewById(R.id.sub_menu_shop).performClick();
		AppDriver.idle();
		return a;
	}

	/** Picks the shop's first item and waits for the store's purchase flow; returns its payload. */
	private static String pick(MainActivity a) {
		ViewGroup list = a.findViewById(R.id.purchase_item_list);
		list.getChildAt(0).performClick();
		// Waits until the helper holds a pending SKU, meaning purchase.request has answered and
		// the flow has started; the payload returned is the one the store result must carry.
		AppDriver.waitFor(() -> a.getInAppBillingHelper().getPendingSku() != null);
		return a.getInAppBillingHelper().getPendingPayload();
	}

	private static Intent paid(String data) {
		// RESPONSE_CODE 0 with purchase data and a signature is the shape of a paid result from
		// the store.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", "sig");
	}

	/** The shop lists the items with prices; a pick asks purchase.request and starts flow 1000; unpaid grants nothing. */
	@Test
	public void shopStartsPurchaseFlow() throws Exception {
		MainActivity a = shop();
		ViewGroup list = a.findViewById(R.id.purchase_item_list);
		assertEquals(GameServerStub.PURCHASE_ITEMS.length, list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			String text = ((TextView) list.getChildAt(i)).getText().toString();
			// Each row must contain columns 1 and 2 of the stub's matching PURCHASE_ITEMS row.
			assertTrue(text, text.contains(GameServerStub.PURCHASE_ITEMS[i][1]) && text.contains(GameServerStub.PURCHASE_ITEMS[i][2]));
		}
		JSONObject payload = new JSONObject(pick(a));
		assertEquals("stone_1", a.getInAppBillingHelper().getPendingSku());
		assertTrue(sent("/purchase/request", "pdid=stone_1"));
		long player = PreferenceManager.getInstance().getPlayerId(a);
		assertTrue(player > 0);
		// The payload handed to the store names the signed-in player.
		assertEquals(player, payload.getLong("playerId"));
		// A cancelled flow clears the pending SKU and sends neither complete nor log.
		shadowOf(a).callOnActivityResult(1000, Activity.RESULT_CANCELED, new Intent());
		assertNull("flow 1000 ended", a.getInAppBillingHelper().getPendingSku());
		AppDriver.idle();
		assertTrue(owned(a).isEmpty());
		assertTrue(d.gameServer.getRequests("/purchase/complete").isEmpty());
		assertTrue(d.gameServer.getRequests("/purchase/log").isEmpty());
	}

	/** A paid purchase is consumed, completed, unsaved and reported to the ad trackers; a consume failure goes to purchase.process. */
	@Test
	public void paidPurchaseIsCompleted() throws Exception {
		MainActivity a = shop();
		// Replaces the first ad tracker in the private array with a proxy that records
		// onPurchaseCompleted and returns null for every other call.
		Field f = Adwares.class.getDeclaredField("mAdwares");
		f.setAccessible(true);
		((Adware[]) f.get(Adwares.getInstance(a)))[0] = (Adware) Proxy.newProxyInstance(Adware.class.getClassLoader(),
				new Class<?>[] {Adware.class}, (p, m, x) -> {
					if (m.getName().equals("onPurchaseCompleted")) bought.add(x);
					return null;
				});
		shadowOf(a).callOnActivityResult(1000, Activity.RESULT_OK, paid(order("o1", "stone_1", pick(a), true)));
		AppDriver.waitFor(() -> !bought.isEmpty());
		// The tracker gets the activity, the SKU, price 120 and currency JPY.
		assertArrayEquals(new Object[] {a, "stone_1", 120f, "JPY"}, bought.get(0));
		assertTrue(sent("/purchase/complete", "o1") && sent("/purchase/log", "o1"));
		assertFalse(DarknessBilling.hasSavedPurchase(a));
		assertTrue(owned(a).isEmpty());

		// Without a purchase token the consume fails, so the order goes to purchase.process with
		// the missing-token code and is never completed or reported.
		shadowOf(a).callOnActivityResult(1000, Activity.RESULT_OK, paid(order("o2", "stone_1", pick(a), false)));
		AppDriver.waitFor(() -> sent("/purchase/process", "o2"));
		assertTrue(sent("/purchase/process", "code=" + IabHelper.IABHELPER_MISSING_TOKEN));
		assertFalse(sent("/purchase/complete", "o2"));
		assertEquals(1, bought.size());
	}

	/** Owned purchases are consumed at start-up, except those whose payload names another player. */
	@Test
	public void inventoryConsumedAtStart() throws Exception {
		// The local player is 7; the purchase whose payload names player 8 stays owned and is not
		// completed.
		PreferenceManager.getInstance().setPlayerId(c, 7);
		MainActivity a = AppDriver.openMainScreen(
				new Purchase("inapp", order("mine", "stone_1", "{\"playerId\":7}", true), "s"),
				new Purchase("inapp", order("other", "stone_1", "{\"playerId\":8}", true), "s"));
		AppDriver.waitFor(() -> sent("/purchase/complete", "mine") && !DarknessBilling.hasSavedPurchase(a));
		assertEquals(List.of("other"), owned(a));
		assertFalse(sent("/purchase/complete", "other"));
	}

	/** With an empty inventory saved transactions are sent again; unreachable, they stay saved. */
	@Test
	public void savedTransactionsResent() throws Exception {
		// A transaction saved before start-up is sent at launch when the inventory is empty.
		PurchaseTransaction.Store.add(c, order("saved", "stone_1", "", true), "s");
		MainActivity a = AppDriver.openMainScreen();
		AppDriver.waitFor(() -> sent("/purchase/complete", "saved") && !DarknessBilling.hasSavedPurchase(a));
		PurchaseTransaction.Store.add(c, order("later", "stone_1", "", true), "s");
		d.gameServer.stop();
		// With the server down the task returns false and the new transaction stays first in the
		// store.
		assertFalse(new CompleteSavedAllPurchaseTask(c).execute().get());
		assertEquals("later", new JSONObject(PurchaseTransaction.Store.getAll(c).get(0).signedData).getString("orderId"));
	}

	/** A-Team ID result 3 processes the last order; a cancel by a registered member clears it first. */
	@Test
	public void ateamIdBillingResults() throws Exception {
		MainActivity a = shop();
		IabHelper h = a.getInAppBillingHelper();
		// The store result goes to the helper directly, then result codes 0 and 3 arrive with
		// request code 0; result 3 must process the last order, so it is consumed and completed.
		h.handleActivityResult(1000, Activity.RESULT_OK, paid(order("o1", "stone_1", pick(a), true)));
		shadowOf(a).callOnActivityResult(0, 0, null);
		shadowOf(a).callOnActivityResult(0, 3, null);
		assertTrue(owned(a).isEmpty());
		AppDriver.waitFor(() -> sent("/purchase/complete", "o1"));

		// With the member permission on and an active token stored, the same sequence clears the
		// order on cancel first, so o2 stays owned.
		PreferenceManager.getInstance().ateamIdPermissionActivate(a, true);
		a.getSharedPreferences("jakomo_oauth", 0).edit().putString("oauth_token", "t")
				.putString("oauth_token_secret", "s").putBoolean("active", true).commit();
		h.handleActivityResult(1000, Activity.RESULT_OK, paid(order("o2", "stone_1", pick(a), true)));
		shadowOf(a).callOnActivityResult(0, 0, null);
		shadowOf(a).callOnActivityResult(0, 3, null);
		assertEquals(List.of("o2"), owned(a));
	}

	private void urls(String key, String path) throws Exception {
		// Starts from the stub's resources, overrides one URL and re-initialises the manager with
		// them.
		JSONObject r = GameServerStub.resources();
		r.getJSONObject("urls").put(key, GameServerStub.BASE_URL + path);
		ResourceManager.init(c, r);
	}

	/** DarknessBilling: null answer, bad JSON and missing keys fail; the saved entry stays until an answer arrives. */
	@Test
	public void billingBranches() throws Exception {
		AppDriver.openMainScreen();
		DarknessBilling b = new DarknessBilling(c);
		// A missing path gives no answer, so requestPurchase fails; an HTML page gives "" as the
		// receipt.
		urls("purchase.request", "/nope");
		assertFalse(b.requestPurchase("stone_1", "1", "ja_JP"));
		urls("purchase.request", "/page/home");
		assertEquals("", b.requestPurchaseWithReceipt("stone_1", "1"));
		String s = order("x", "stone_1", "", true);
		// A complete to a missing path fails but keeps the purchase saved, and a resend under
		// maintenance keeps it too.
		urls("purchase.complete", "/nope");
		assertFalse(b.completePurchase(s, "s"));
		assertTrue(DarknessBilling.hasSavedPurchase(c));
		d.gameServer.setMaintenance(true);
		assertFalse(b.completeSavedAllPurchase());
		assertTrue(DarknessBilling.hasSavedPurchase(c));
		d.gameServer.setMaintenance(false);
		// An HTML answer still fails the complete but removes the saved entry, since an answer did
		// arrive.
		urls("purchase.complete", "/page/home");
		assertFalse(b.completePurchase(s, "s"));
		assertFalse(DarknessBilling.hasSavedPurchase(c));
		// Pointing back at the stub's real handlers makes both request and complete succeed.
		urls("purchase.request", "/purchase/request");
		assertTrue(b.requestPurchase("stone_1", "1", "ja_JP"));
		assertTrue(b.completePurchase(s, "s"));
	}
}
