/*
 * Plays a movie in a VideoView inside a container view taken from the activity, and reports its
 * life cycle to one registered listener. init binds the container and registers this object for
 * the video view's prepared, completion and error events, reusing one instance across activities.
 * play shows both views and starts the URI. onPrepared tells the listener, mutes the sound when
 * the BGM preference is off and arms tap-to-skip. Completion, error or stop hide both views and
 * notify the listener, which is then cleared so it fires once.
 */
package com.pririzo.controller;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.pririzo.PreferenceManager;
import com.pririzo.listener.MovieListener;

import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

/**
 * ムービー再生を制御するクラスです。<br>
 *
 */
public class MovieController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	/** ムービー制御管理クラスのインスタンス */
	private static MovieController instance;

	/** ムービーの表示を行うビュー */
	private View mMovieView;

	/**
	 * ムービーリスナ
	 */
	private MovieListener mMovieListener = null;

	/** コンテキスト */
	private Context mContext;

	/**
	 * コンストラクタ
	 *
	 * 初期処理で生成されます
	 *
	 * @param movieView ムービー表示を行うビュー
	 */
	private MovieController(final View movieView, final Context context) {
		setMovieView(movieView);
		setContext(context);
	}

	private void setContext(final Context context) {
		mContext = context;
	}

	private void setMovieView(final View movieView) {
		mMovieView = movieView;
		// The listeners are registered again on every bind, so a new activity's video view also
		// reports back to this instance.
		getVideoView().setOnPreparedListener(this);
		getVideoView().setOnCompletionListener(this);
		getVideoView().setOnErrorListener(this);
	}

	/**
	 * 初期化処理
	 * @param activity ムービー再生を行わせたいアクティビティ
	 */
	public static void init(final Activity activity) {
		final View view = activity.findViewById(R.id.movieView);
		if (MovieController.instance == null) {
			// The application context is stored rather than the activity; it is only used for
			// preference lookups.
			MovieController.instance = new MovieController(view, activity.getApplicationContext());
		} else {
			MovieController.instance.setMovieView(view);
			MovieController.instance.setContext(activity.getApplicationContext());
		}
	}

	/**
	 * @return ムービー管理クラスのインスタンス
	 */
	public static MovieController getInstance() {
		if (MovieController.instance == null) {
			throw new RuntimeException("Resource is not instantiate yet.");
		} else {
			return MovieController.instance;
		}
	}

	/**
	 * ムービーが再生中かを判断します。
	 *
	 * @return true ムービーが再生中の場合 / false ムービーが未実行の場合
	 */
	public boolean isPlaying() {
		// VideoView.isPlaying is false while paused, so a paused movie is not counted here.
		return (getVideoView() != null && getVideoView().isPlaying());
	}

	/**
	 * ムービーリスナーを設定します。<br>
	 *
	 * @param listener ムービーリスナー
	 */
	public void setMovieListener(final MovieListener listener) {
		mMovieListener = listener;
	}

	/**
	 * 各ムービーの有効/無効設定を取得します
	 * @param type ムービーの種類[summon:次元の扉 fusion:次元の渦]
	 * @return true : ムービー有効 / false : ムービー無効
	 */
	public boolean isMovieEnabled(final String type) {
		// Any type other than summon or fusion, including null, counts as enabled.
		boolean enabled = true;
		if("summon".equals(type)) {
			enabled = PreferenceManager.getInstance().isSummonMovieEnabled(mContext);
		} else if("fusion".equals(type)) {
			enabled = PreferenceManager.getInstance().isSacrificeMovieEnabled(mContext);
		}
		return enabled;
	}

	public void prepare() {
		LogUtil.d();

		// タッチ操作を無効化
		getVideoView().setOnTouchListener(null);
	}

	/**
	 * ムービーを再生します。
	 *
	 * @param movieUri URIオブジェクト
	 */
	public void play(final Uri movieUri) {
		LogUtil.d("play with : " + movieUri);

		// 再生中の場合は何もしない
		if (isPlaying()) return;

		prepare();

		mMovieView.setVisibility(View.VISIBLE);
		getVideoView().setVideoURI(movieUri);
		getVideoView().setVisibility(View.VISIBLE);
		getVideoView().start();
	}

	/**
	 * ムービー再生を停止します。<br>
	 * ムービーの再生が行われていなくても、ムービーの復元状態にはなります。
	 */
	public void stop() {
		LogUtil.d("stop");

		// スキップ時などの復元処理
		if (getVideoView() != null) {
			// Calling onCompletion(null) hides the views and notifies and clears the listener, so
			// a skip reports like a natural end; the null player is never read there.
			onCompletion(null);
			getVideoView().stopPlayback();
		}
	}

	/**
	 * ムービーを一時停止状態にします。<br>
	 * この処理はムービーの再生が正常に行われている場合のみ有効です。
	 */
	public void pause() {
		LogUtil.d();

		if (isPlaying()) {
			getVideoView().pause();
		}
	}

	/**
	 * ムービーを再開します。
	 */
	public void resume() {
		LogUtil.d();

		// 再生途中のムービーがあれば再開する
		if (null != getVideoView() && getVideoView().getVisibility() == View.VISIBLE) {
			getVideoView().start();
		}
	}

	/**
	 * @return ムービーの表示を行うビューオブジェクト
	 */
	public VideoView getVideoView() {
		return (VideoView) mMovieView.findViewById(R.id.videoView);
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		LogUtil.d("onCompletion");

		// 終了時にビューオブジェクトを隠す
		mMovieView.setVisibility(View.GONE);
		getVideoView().setVisibility(View.GONE);

		if (mMovieListener != null) {
			mMovieListener.onCompletion();
			mMovieListener = null;
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// 再生準備完了
		LogUtil.d("onPrepared");
		if (mMovieListener != null) {
			mMovieListener.onPrepared();
		}

		if(!PreferenceManager.getInstance().isBgmEnabled(mContext)) {
			// Ties movie sound to the BGM preference; zero on both channels silences only this
			// player.
			mp.setVolume(0f, 0f);
		}

		// タッチイベント設定
		getVideoView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Only the finger-up step of a tap skips. Returning true consumes every touch, so
				// the video view never handles them.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					stop();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		LogUtil.d("onError");
		mMovieView.setVisibility(View.GONE);
		getVideoView().setVisibility(View.GONE);

		if (mMovieListener != null) {
			mMovieListener.onError(what, extra);
			mMovieListener = null;
		}

		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion afterwards.
		return true;
	}

}
