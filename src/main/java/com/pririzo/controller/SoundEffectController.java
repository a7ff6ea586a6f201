/*
 * Plays short sound effects from URLs through one SoundPool, keyed by URL in a map of per-sound
 * status. prepare adds a status entry and starts a background task that finds or downloads a
 * cached copy, loads it into the pool and stores the returned sample id. onLoadComplete then marks
 * the matching entry loaded and plays it if play was called meanwhile. play sounds a loaded entry
 * at once and otherwise only flags a pending one; it never starts loading itself. Both do nothing
 * while the sound-effect preference is off.
 */
package com.pririzo.controller;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;

import com.pririzo.PreferenceManager;
import com.pririzo.resource.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import jp.co.evbelio.util.LogUtil;

/**
 * 効果音再生コントローラクラスです。<br>
 * URLを指定して再生が可能ですが、prepareメソッドで事前に再生環境を作ることが出来ます。<br>
 * また、ダウンロードはAsyncTask(SoundLoadTask)に委譲して処理されます。<br>
 *
 */
public class SoundEffectController implements SoundPool.OnLoadCompleteListener {

	/** サウンドプールの最大数 */
	private static final int MAX_STREAM_POOL_SIZE = 10;

	/** 再生源のサウンドクォリティ. */
	private static final int SRC_QUALITY = 0;

	/** デフォルトのサウンドプライオリティ. */
	private static final int DEFAULT_SOUND_PRIORITY = 1;

	private static SoundEffectController instance;

	private SoundPool mSoundPool = null;

	private final HashMap<String, SoundStatus> mSoundIdMap = new HashMap<String, SoundStatus>();

	private final Context mContext;

	/**
	 * コンストラクタ.
	 *
	 * 初期化処理で生成されます。
	 *
	 * @param context アプリケーションコンテキスト
	 */
	private SoundEffectController(final Context context) {
		mContext = context;
		// Up to 10 effects can sound at once, all on the music stream.
		mSoundPool = new SoundPool(MAX_STREAM_POOL_SIZE, AudioManager.STREAM_MUSIC, SRC_QUALITY);
		mSoundPool.setOnLoadCompleteListener(this);
	}

	/**
	 * 初期化処理
	 * @param application アプリケーション
	 */
	public static void init(final Application application) {
		SoundEffectController.instance = new SoundEffectController(application);
	}

	/**
	 * @return コントローラのインスタンス
	 */
	public static SoundEffectController getInstance() {
		if (SoundEffectController.instance == null) {
			throw new RuntimeException("call init() before getInstance.");
		} else {
			return SoundEffectController.instance;
		}
	}

	/**
	 * 再生する効果音を準備します。<br>
	 * このメソッドを使うことで次回の効果音再生をスムーズに行うことができます。<br>
	 *
	 * @param resourcePath 再生するリソースのパス
	 */
	public void prepare(String resourcePath) {
		LogUtil.d("with : " + resourcePath);

		if(!PreferenceManager.getInstance().isSeEnabled(mContext)) {
			return;
		}

		final SoundStatus state = mSoundIdMap.get(resourcePath);
		if (state == null) {
			// The entry goes in before the task starts, so a repeated prepare does not load the
			// file twice, and a play during loading finds the entry and sets its pending flag.
			mSoundIdMap.put(resourcePath, new SoundStatus());
			// 再生ファイルの非同期読み込み処理
			new SoundLoadTask(resourcePath).execute(resourcePath);
		}
	}

	/**
	 * 効果音を再生します。<br>
	 * 効果音はprepareで準備済みでない限りLoadCompleteイベントの発生後に再生されます。
	 *
	 * @param resourcePath 再生するリソースのパス
	 */
	public void play(String resourcePath) {
		if(resourcePath == null || "".equals(resourcePath)){
			throw new IllegalArgumentException("resourcePath cannot be empty.");
		}

		if (!PreferenceManager.getInstance().isSeEnabled(mContext)) {
			return;
		}

		LogUtil.d("with : " + resourcePath);

		if (readyToPlay(resourcePath)) {
			final SoundStatus state = mSoundIdMap.get(resourcePath);
			LogUtil.d("ready to play.");
			// Full volume on both channels, priority 0, no loop (0) and normal rate 1.
			mSoundPool.play(state.getSoundId(), 1, 1, 0, 0, 1);
		} else {
			// 非同期読み込み中の場合は読み込み完了後に再生するよう設定しておく
			final SoundStatus state = mSoundIdMap.get(resourcePath);
			// A URL that was never prepared has no entry, so the request is dropped.
			if (state != null && !state.isLoaded) {
				state.needPlayOnLoadComplete = true;
			}
		}
	}

	protected boolean readyToPlay(final String targetUrl) {
		if(targetUrl == null || "".equals(targetUrl)){
			throw new IllegalArgumentException("targetUrl cannot be empty.");
		}

		final SoundStatus state = mSoundIdMap.get(targetUrl);
		if (state == null) {
			LogUtil.d("parepare unfortunatelly : " + targetUrl);
			return false;
		} else {
			return state.isLoaded;
		}
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// A non-zero status means loading failed. The entry stays unloaded, so later play calls
		// only set its pending flag.
		if (status != 0) return;
		LogUtil.d("with soundId : " + sampleId + " , status : " + status);

		// Uses the same lock as SoundLoadTask, so a task still between load and storing its sample
		// id finishes first, and the ids compared below are set.
		synchronized (mSoundPool) {
			for(final SoundStatus state : mSoundIdMap.values()) {
				// Entries are matched by sample id because the callback carries no URL.
				if (state != null && sampleId == state.getSoundId() && !state.isLoaded()) {
					state.isLoaded = true;
					if (state.needPlayOnLoadComplete()) {
						mSoundPool.play(sampleId, 1, 1, 0, 0, 1);
					}
				}
			}
		}
	}

	/**
	 * Loads one URL off the main thread. mUrl is the map key, and params[0] is only used in the
	 * error log.
	 */
	class SoundLoadTask extends AsyncTask<String, Void, Void> {

		private final String mUrl;

		/**
		 * コンストラクタ
		 * @param url ファイル取得のためのURL
		 */
		public SoundLoadTask(final String url) {
			mUrl = url;
		}

		@Override
		protected Void doInBackground(String... params) {
			// A cached copy is used when one exists; otherwise the file is downloaded into the
			// cache first.
			String filePath = ResourceManager.getInstance().findPathForCacheFile(mUrl);
			if(filePath != null){
				LogUtil.d("cache file exist : " + filePath);
			} else {
				try {
					LogUtil.d("cache file is not exist. download from : " + mUrl);
					// キャッシュファイルとして保存
					File f = ResourceManager.getInstance().writeCacheFile(mUrl);
					filePath = f.getAbsolutePath();
				} catch (IOException e) {
					LogUtil.e("error with sound download : " + params[0], e);
					// When the download fails, the URL itself is passed to SoundPool.load as the
					// path.
					filePath = mUrl;
				}
			}

			// ファイルの読み込み (soundId を格納し終えるまで onLoadComplete を待たせる)
			synchronized (mSoundPool) {
				final int soundId = mSoundPool.load(filePath, DEFAULT_SOUND_PRIORITY);
				LogUtil.d("file load complete : " + filePath + " , with soundId : " + soundId);

				final SoundStatus status = mSoundIdMap.get(mUrl);
				if(status != null) {
					status.soundId = soundId;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
		}
	}

	/**
	 * Per-URL state: the SoundPool sample id, whether loading finished, and whether a play request
	 * is waiting for it.
	 */
	class SoundStatus {
		private int soundId;
		private boolean isLoaded = false;
		private boolean needPlayOnLoadComplete = false;

		public SoundStatus() {
		}

		public int getSoundId() {
			return soundId;
		}

		public boolean isLoaded() {
			return isLoaded;
		}

		public boolean needPlayOnLoadComplete() {
			return needPlayOnLoadComplete;
		}
	}

}
