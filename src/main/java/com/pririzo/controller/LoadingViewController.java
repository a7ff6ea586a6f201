/*
 * Shows and hides a loading overlay found by id in an activity, and starts or stops the frame
 * animation set as its image's background. init must run before getInstance. Later init calls keep
 * the same instance and only swap in the new activity's view, so visible and invisible always act
 * on the view from the most recent init.
 */
package com.pririzo.controller;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import jp.pririzo.R;

/**
 * ローディング画面の制御を行うクラスです。<br>
 *
 */
public class LoadingViewController {

	private static final String TAG = LoadingViewController.class.getSimpleName();

	private static LoadingViewController instance;

	private View mLoadingView;

	/**
	 * コンストラクタ.
	 * <p>初期化処理で呼び出されます</p>
	 * @param view ローディング表示を行うためのビュー
	 */
	private LoadingViewController(final View view) {
		mLoadingView = view;
	}

	/**
	 * ローディング画面のビューオブジェクトをセットします。<br>
	 *
	 * @param view ローディング画面に使用するビューオブジェクト
	 */
	private void setLoadingView(final View view) {
		mLoadingView = view;
	}

	/**
	 * 初期化処理
	 * <p><b>注</b><br>
	 * この処理を行わないとgetInstance()を呼び出す事が出来ません</p>
	 * @param activity ローディング画面のビューを持つアクティビティ
	 */
	public static void init(final Activity activity) {
		final View view = activity.findViewById(R.id.loadingView);
		if (LoadingViewController.instance == null) {
			LoadingViewController.instance = new LoadingViewController(view);
		} else {
			LoadingViewController.instance.setLoadingView(view);
		}
	}

	/**
	 * @return コントローラのインスタンス
	 */
	public static LoadingViewController getInstance() {
		if (LoadingViewController.instance == null) {
			throw new RuntimeException("Resource is not instantiate yet.");
		} else {
			return LoadingViewController.instance;
		}
	}

	/**
	 * ローディング画面を表示します。
	 */
	public void visible() {
		Log.d(TAG, "visible");
		mLoadingView.setVisibility(View.VISIBLE);
		getAnimation().start();
	}

	/**
	 * ローディング画面を非表示にします。
	 */
	public void invisible() {
		Log.d(TAG, "invisible");
		// INVISIBLE keeps the overlay's layout space, unlike GONE.
		mLoadingView.setVisibility(View.INVISIBLE);
		getAnimation().stop();
	}

	/**
	 * @return ローディング画面のビューオブジェクト
	 */
	protected View getLoadingView() {
		// View.findViewById also checks the view itself. The stored view was found by this same
		// id, so this returns mLoadingView itself.
		return mLoadingView.findViewById(R.id.loadingView);
	}

	/**
	 * @return ローディング画面に表示する画像のアニメーション用オブジェクト
	 */
	protected AnimationDrawable getAnimation() {
		// The image's background must be an AnimationDrawable; any other drawable makes the cast
		// throw ClassCastException.
		final ImageView imageView = (ImageView) mLoadingView.findViewById(R.id.loadingImage);
		return (AnimationDrawable) imageView.getBackground();
	}

}
