/*
 * Plays one looping background track from a raw resource through a single MediaPlayer kept by a
 * process-wide instance that init creates. play(id) first records the requested track and stops
 * the current player when the track changes. It then starts playback only when the play-permission
 * flag is set and the BGM preference is on. play() replays the recorded track, and refresh clears
 * that record so the next play(id) stops and restarts the track.
 */
package com.pririzo.controller;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;

import com.pririzo.PreferenceManager;

import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

/**
 * BGM再生コントローラクラスです。<br>
 *
 */
public class BgmController {

	private static BgmController instance;

	private static final int BGM_ID_NONE = -1;

	private final Context mContext;

	private MediaPlayer mMediaPlayer = null;

	/**
	 * Holds the track last requested through play(id), even when playback was blocked, so that
	 * play() can start it later; BGM_ID_NONE means nothing has been requested.
	 */
	private int mCurrentBgmResourceId = BGM_ID_NONE;

	/** BGM 再生許可フラグ. */
	private boolean mCanPlay = false;

	/**
	 * コンストラクタ.
	 *
	 * 初期化で生成されます。
	 *
	 * @param context アプリケーションコンテキスト
	 */
	private BgmController(final Context context) {
		mContext = context;
	}

	/**
	 * 初期化処理
	 */
	public static void init(Application application) {
		BgmController.instance = new BgmController(application);
	}

	/**
	 * @return コントローラのインスタンス
	 */
	public static BgmController getInstance() {
		if (BgmController.instance == null) {
			throw new RuntimeException("call init() before getInstance.");
		}
		return BgmController.instance;
	}

	/**
	 * 引数で指定したBGMを再生します。<br>
	 * 但し、BGMが既に再生中の場合は何もしません。
	 *
	 * @param bgmResourceId 再生するBGMのリソースID
	 */
	public void play(final int bgmResourceId) {
		LogUtil.d();

		if (bgmResourceId < 0) {
			throw new IllegalArgumentException("bad bgm resource id : " + bgmResourceId);
		} else if (mCurrentBgmResourceId != bgmResourceId) {
			mCurrentBgmResourceId = bgmResourceId;
			// Only a change of track stops the player here; asking again for the current track
			// leaves a sounding player untouched.
			stop();
		}
		// 再生許可チェック
		if (!mCanPlay) {
			return;
		}
		if(!PreferenceManager.getInstance().isBgmEnabled(mContext)) {
			return;
		}

		// A player that is still playing is already sounding the requested track, because a change
		// of track stopped it above, so nothing restarts. A stopped player is released and rebuilt
		// from the resource instead of being started again.
		if(mMediaPlayer != null) {
			if(mMediaPlayer.isPlaying()) {
				return;
			} else {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}

		try {
			mMediaPlayer = MediaPlayer.create(mContext, bgmResourceId);
		} catch(Exception e) {
			LogUtil.e(e);
		}
		if(mMediaPlayer != null) {
			mMediaPlayer.setLooping(true);
			if(bgmResourceId == R.raw.bgm_game) {
				mMediaPlayer.setVolume(0.75f, 0.75f);
			}
			mMediaPlayer.start();
		}
	}

	public void play() {
		if (mCurrentBgmResourceId != BGM_ID_NONE) {
			play(mCurrentBgmResourceId);
		}
	}

	/**
	 * BGMを停止します。
	 */
	public void stop() {
		LogUtil.d("stop");

		if (mMediaPlayer == null) {
			return;
		}

		mMediaPlayer.stop();
	}

	/**
	 * BGMの再生状態をリフレッシュします。
	 * <p><b>注</b><br>
	 * この関数は一時停止-再開時のみに使用して下さい
	 */
	public void refresh() {
		mCurrentBgmResourceId = BGM_ID_NONE;
	}

	/**
	 * @param flag BGMの再生許可
	 */
	public void setCanPlay(final boolean flag) {
		mCanPlay = flag;
	}

}
