/*
 * Shows the shop screen: one button per purchase item from ResourceManager, where a tap runs a
 * two-step purchase. First, a background task asks the game server for a sequence id. Then the
 * store purchase flow is launched with a JSON payload holding the player id and that sequence id.
 * The finished-listener keeps a paid order in mLastOrder. processRecentOrder takes and clears it,
 * consumes it, and a second background task reports success or failure to the server and shows the
 * outcome. mRequesting blocks a new request while one is in flight.
 */
package com.pririzo.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.pririzo.PreferenceManager;
import com.pririzo.activity.MainActivity;
import com.pririzo.controller.LoadingViewController;
import com.pririzo.purchase.DarknessBilling;
import com.pririzo.resource.PurchaseItem;
import com.pririzo.resource.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ショップ画面。リソースの課金アイテムを並べ、選ばれたアイテムをストアの課金フローで購入する。
 * ストアの結果は MainActivity.onActivityResult から processRecentOrder() に届く。
 */
public class PurchaseFragment extends Fragment {
	/**
	 * Tag under which openPurchase places this fragment in the main screen container.
	 */
	public static final String TAG = "PurchaseFragment";

	/** ストアの課金フローのリクエストコード (MainActivity.onActivityResult がこのコードで結果を受ける) */
	public static final int REQUEST_CODE_PURCHASE = 1000;

	/** ストアが支払い済みと伝えた、まだ処理していない注文 */
	private Purchase mLastOrder = null;

	/** purchase/request の実行中は true (その間の選択は受け付けない) */
	private boolean mRequesting = false;

	/**
	 * Runs when the store flow ends. A failure drops any remembered order, and a success keeps the
	 * purchase for processRecentOrder. The listener neither consumes the order nor contacts the
	 * server.
	 */
	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
			new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				LogUtil.w("Purchase was not paid. Reason: " + result.getMessage());
				mLastOrder = null;
				return;
			}
			LogUtil.d("Purchase paid: order #" + purchase.getOrderId());
			mLastOrder = purchase;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d("onCreateView");

		View view = inflater.inflate(R.layout.fragment_purchase, container, false);
		LinearLayout list = (LinearLayout) view.findViewById(R.id.purchase_item_list);

		// Buttons follow the order of getPurchaseItems. Each click handler captures its own item,
		// so it requests that item's product id.
		for (final PurchaseItem item : ResourceManager.getInstance().getPurchaseItems()) {
			Button button = (Button) inflater.inflate(R.layout.fragment_purchase_item, list, false);
			button.setText(getString(R.string.purchase_item_label, item.getmName(), item.getmAmount()));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestPurchase(item.getmProductId());
				}
			});
			list.addView(button);
		}
		return view;
	}

	/**
	 * 購入が完了した直近の注文をconsumeし、サーバへcompleteを通知する。
	 * 直近の注文がなければ何もしない。
	 */
	public void processRecentOrder() {
		// Reading and clearing the field in one step means a second call, or a call after a failed
		// flow, finds null and returns.
		final Purchase purchase = mLastOrder;
		mLastOrder = null;
		if (purchase == null) {
			LogUtil.d("No recent order.");
			return;
		}

		final MainActivity activity = (MainActivity) getActivity();
		// getActivity is null once the fragment is detached, so the helper is treated as missing
		// in that case too.
		IabHelper helper = (activity != null) ? activity.getInAppBillingHelper() : null;
		if (helper == null) {
			// 注文はストアに残り、次回起動時にインベントリからconsumeされる
			LogUtil.w("Billing helper is gone; order #" + purchase.getOrderId() + " is left to the inventory.");
			return;
		}

		List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		try {
			// Exactly one purchase is put in the list, so the listener takes results.get(0) as
			// that purchase's result.
			helper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
				@Override
				public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
					completeOrder(activity, purchase, results.get(0));
				}
			});
		} catch (IllegalStateException e) {
			// The exception is only logged; the order is neither consumed nor reported to the
			// server here.
			LogUtil.e(e);
		}
	}

	/**
	 * 直近の注文を忘れる
	 */
	public void clearLastOrder() {
		mLastOrder = null;
	}

	/**
	 * purchase/request でシーケンスIDを得てから、ストアの課金フローを始める
	 * @param productId 決済サービス上の商品ID
	 */
	private void requestPurchase(final String productId) {
		// Taps are ignored while the sequence-id request runs. The flag is reset in onPostExecute
		// whatever the outcome.
		if (mRequesting) {
			return;
		}

		MainActivity activity = (MainActivity) getActivity();
		if (activity.getInAppBillingHelper() == null) {
			showMessage(R.string.purchase_unavailable);
			return;
		}

		mRequesting = true;
		LoadingViewController.getInstance().visible();

		final Context context = activity.getApplicationContext();
		// The id is read on the main thread and turned into a string before the task starts, so
		// doInBackground only uses final locals.
		final String ateamId = String.valueOf(PreferenceManager.getInstance().getAteamIdNumber(context));
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// The server's sequence id comes back here. A null or empty value is treated as a
				// failed request below.
				return new DarknessBilling(context).requestPurchaseWithReceipt(productId, ateamId);
			}

			@Override
			protected void onPostExecute(String sequenceId) {
				mRequesting = false;
				LoadingViewController.getInstance().invisible();
				// The flag and loading view are reset before this check, so they are cleared even
				// when the fragment is gone and the dialog and flow are skipped.
				if (!isAdded()) {
					return;
				}
				if (TextUtils.isEmpty(sequenceId)) {
					showMessage(R.string.purchase_request_failed);
					return;
				}
				launchPurchaseFlow(productId, sequenceId);
			}
		}.execute();
	}

	/**
	 * ストアの課金フローを始める。developer payloadにはプレイヤーIDとシーケンスIDを入れる。
	 */
	private void launchPurchaseFlow(String productId, String sequenceId) {
		MainActivity activity = (MainActivity) getActivity();
		IabHelper helper = activity.getInAppBillingHelper();
		if (helper == null) {
			showMessage(R.string.purchase_unavailable);
			return;
		}

		// The payload is a two-key JSON object, playerId and sequenceId, passed with the order to
		// the store flow. If building it fails, nothing is launched and no dialog is shown.
		String payload;
		try {
			JSONObject json = new JSONObject();
			json.put("playerId", PreferenceManager.getInstance().getPlayerId(activity));
			json.put("sequenceId", sequenceId);
			payload = json.toString();
		} catch (JSONException e) {
			LogUtil.e(e);
			return;
		}

		// Cleared right before launching, so an order left from an earlier flow cannot be consumed
		// as this one.
		mLastOrder = null;
		try {
			// REQUEST_CODE_PURCHASE is the code under which the activity receives the store's
			// result for this flow.
			helper.launchPurchaseFlow(activity, productId, REQUEST_CODE_PURCHASE, mPurchaseFinishedListener, payload);
		} catch (IllegalStateException e) {
			LogUtil.e(e);
			showMessage(R.string.purchase_request_failed);
		}
	}

	/**
	 * consumeの結果をサーバへ伝え（成功: purchase/complete、失敗: purchase/process）、
	 * 成功なら広告計測へ購入を通知する
	 */
	private void completeOrder(final MainActivity activity, final Purchase purchase, final IabResult result) {
		final Context context = activity.getApplicationContext();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// The server calls block, so they run on the task's background thread.
				DarknessBilling billing = new DarknessBilling(context);
				if (result.isFailure()) {
					LogUtil.w("Error while consuming order #" + purchase.getOrderId() + ". Reason: " + result.getMessage());
					billing.notifyConsumeFailed(result.getResponse(), purchase.getOrderId());
					// null, as distinct from false, tells onPostExecute that the consume failed
					// and completion was never attempted.
					return null;
				}
				billing.notifyPurchaseSucceed(purchase.getOriginalJson());
				// Returns whether the server completed the order. notifyPurchaseSucceed has
				// already run by then, whatever this call returns.
				return billing.completePurchase(purchase.getOriginalJson(), purchase.getSignature());
			}

			@Override
			protected void onPostExecute(Boolean completed) {
				// null: consumeに失敗し通知済み。completeはしていない
				if (completed == null) {
					return;
				}
				// The purchase point is reported for every non-null result, and before the
				// finishing check, so it is sent even when no dialog can be shown.
				activity.notifyMediaPurchasePoint(purchase.getSku());
				if (activity.isFinishing()) {
					return;
				}
				// false: トランザクションは端末に保存されたまま、CompleteSavedAllPurchaseTask で再送される
				showDialog(activity,
						completed ? R.string.purchase_complete_title : R.string.purchase_title,
						completed ? R.string.purchase_complete_message : R.string.purchase_complete_later);
			}
		}.execute();
	}

	private void showMessage(int messageId) {
		showDialog(getActivity(), R.string.purchase_title, messageId);
	}

	/**
	 * Static, taking a Context, so completeOrder can pass the activity it captured instead of
	 * calling getActivity, which may be null when the task ends.
	 */
	private static void showDialog(Context context, int titleId, int messageId) {
		new AlertDialog.Builder(context)
			.setTitle(titleId)
			.setMessage(messageId)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
