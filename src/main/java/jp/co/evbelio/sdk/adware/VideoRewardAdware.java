/*
 * Manages an AdMob rewarded video. onCreate derives the reward endpoint, reads the unit ID, starts
 * loading an ad and fetches the advertising ID in the background. mRewardedVideoAd holds the
 * loaded ad: it is set on load and cleared on load failure, dismissal or show failure, so a
 * non-null value means ready. After each show, reloadVideo must be called to load the next ad.
 * When the user earns a reward, a background task posts to the endpoint with the UUID, a random
 * transaction ID, one point and the verifier set through setVideoRewardVerifier.
 */
package jp.co.evbelio.sdk.adware;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pririzo.Config;
import com.pririzo.PreferenceManager;
import com.pririzo.api.DarknessApiClient;
import com.pririzo.api.DarknessApiException;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

/**
 * AdMobの広告コンポーネントです。
 */
public final class VideoRewardAdware implements Adware {
	private Activity mainActivity;
	private Context context;
	/**
	 * Holds the reward-complete URL, which is built in onCreate and later receives a query string.
	 */
	private String endPointUrl;
	/**
	 * Stays null until the background lookup succeeds, and it stays null if that lookup fails.
	 */
	private String adId;
	private String videoRewardKey;
	private String videoRewardVerifier;

	//AdMob
	private RewardedAd mRewardedVideoAd;
	private String admobUnitId;
	private static final String TAG = "[Rewarded_Ad_Log]";

	public VideoRewardAdware() {
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mainActivity = activity;

		//reward完了時に呼び出すURL
		endPointUrl = Config.getInitialUrl(mainActivity).replace("/init", "/reward/complete");

		// AdmobのユニットID
		admobUnitId = mainActivity.getString(R.string.admob_unit_id);

		loadRewardedVideoAd();

		// 広告IDを非同期で取得
		try {
			// The advertising ID lookup blocks, so it runs on a background thread. Its return
			// value is not consumed, and only the adId field is set.
			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params) {
					String id = null;
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainActivity);
						adId = adInfo.getId();
						id = adId;
					} catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
						// no-op
					}
					return id;
				}
			}.execute();
		} catch (Exception e) {
			// アプリは続けさせる
			LogUtil.e(e);
		}
	}

	@Override
	public void onDestroy(Activity activity) {
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onPause(Activity activity) {

	}

	@Override
	public void onWebViewCreate(Activity activity) {

	}

	@Override
	public void onPurchaseCompleted(Activity activity, String orderId, float price, String currency) {

	}

	//AdMob

	/*** リワード広告を読み込む */
	private void loadRewardedVideoAd() {
		// Starts a load only when no ad is held. The callbacks either store the ad or reset the
		// field to null.
		if (mRewardedVideoAd == null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			RewardedAd.load(mainActivity, admobUnitId, adRequest, new RewardedAdLoadCallback() {
				@Override
				public void onAdLoaded(RewardedAd rewardedAd) {
					super.onAdLoaded(rewardedAd);
					mRewardedVideoAd = rewardedAd; // Ad was loaded
					LogUtil.d(TAG + " adapter class name: " + rewardedAd.getResponseInfo().getMediationAdapterClassName());
				}

				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					super.onAdFailedToLoad(loadAdError);
					mRewardedVideoAd = null; // Ad failed to load.
					LogUtil.d(TAG + " Fail to load: " + loadAdError.toString());
				}
			});
		}
	}

	public boolean isReadyVideo() {
		return mRewardedVideoAd != null;
	}

	/*** 動画が準備できていない場合に読み込みを行う */
	public void reloadVideo() {
		if (mRewardedVideoAd == null) loadRewardedVideoAd();
	}

	/*** リワード動画を表示 */
	public void playRewarded() {
		if (mRewardedVideoAd != null) {
			// The callback is attached before showing, so closing the ad or failing to show it
			// clears the field, and isReadyVideo then reports false.
			FullScreenContentCallback contentCallback =
					new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							mRewardedVideoAd = null;
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
							mRewardedVideoAd = null;
						}

						@Override
						public void onAdShowedFullScreenContent() { }
					};
			mRewardedVideoAd.setFullScreenContentCallback(contentCallback);
		}

		if (mRewardedVideoAd != null) {
			mRewardedVideoAd.show(mainActivity, new OnUserEarnedRewardListener() {
				@Override
				public void onUserEarnedReward(RewardItem rewardItem) {
					// Runs once per earned reward, and each run sends one request with its own
					// transaction ID.
					sendVideoRewardPoint();
					LogUtil.d(TAG);
				}
			});
		}
	}

	public String getAdId(){
		return adId;
	}

	private void sendVideoRewardPoint() {

		// The POST runs off the main thread. A DarknessApiException is ignored, so a failed report
		// is neither retried nor surfaced.
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				String result = null;
				try {
					DarknessApiClient client = new DarknessApiClient(mainActivity);
					String uuid = PreferenceManager.getInstance().getUuid(mainActivity);  // uuid
					String transactionId = UUID.randomUUID().toString();
					// Query values are concatenated without URL encoding. If no verifier was set,
					// Java string concatenation inserts the text "null".
					client.post(endPointUrl + "?reward_type=videoReward" + "&app_user_id=" + uuid + "&transaction_id=" + transactionId + "&reward_point=1" + "&verifier=" + getVideoRewardVerifier(), null);
				// The result is set only after a successful post and is never read, because the
				// task has no completion handler.
				result = adId;
				} catch (DarknessApiException e) {
					//do nothing
				}
				return result;
			}
		}.execute();
	}

	public void setVideoRewardVerifier(String key){
		videoRewardVerifier = key;
	}

	public String getVideoRewardVerifier(){
		return videoRewardVerifier;
	}
}
