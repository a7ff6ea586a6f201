/*
 * Title screen. A tap on the view or the start button runs a single background login task while
 * the loading view is shown. The task calls the API client in a fixed chain, each step using a URL
 * or value from the previous response, and maps the outcome to one of three result codes.
 * onLoginFinished clears the task, hides the loading view, and then either swaps in the main
 * screen or shows a toast. Opening the main screen executes two transactions in order, so the web
 * view fragment is registered before the home URL is loaded.
 */
package com.pririzo.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pririzo.PreferenceManager;
import com.pririzo.activity.MainActivity;
import com.pririzo.api.DarknessApiClient;
import com.pririzo.api.DarknessApiException;
import com.pririzo.controller.LoadingViewController;
import com.pririzo.controller.WebViewController;
import com.pririzo.resource.ResourceManager;
import com.pririzo.util.crypto.DarknessCryptoException;

import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * タイトル画面です。<br>
 * タップするとゲームサーバにログインしてリソース情報を取得し、メイン画面 (ホーム) を開きます。
 * メンテナンス中や通信エラーの場合はメッセージを表示してタイトルに留まります。
 */
public class TitleFragment extends Fragment {

	/**
	 * Result codes of LoginTask. Any code other than OK or MAINTENANCE is shown as a connection
	 * error.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_MAINTENANCE = 1;
	private static final int RESULT_ERROR = 2;

	/** ログイン処理中のタスク (処理中でない場合は null) */
	private LoginTask mLoginTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d();
		return inflater.inflate(R.layout.fragment_title, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLogin();
			}
		};
		view.setOnClickListener(listener);
		view.findViewById(R.id.title_start).setOnClickListener(listener);
	}

	/**
	 * ローディング画面を表示して、ログイン処理をバックグラウンドで始めます。
	 */
	private void startLogin() {
		// A non-null task means a login is running, so repeated taps do nothing until
		// onLoginFinished clears it.
		if (mLoginTask != null) {
			return;
		}
		LogUtil.d();
		LoadingViewController.getInstance().visible();
		// The task gets the application context, so it holds no reference to the activity while it
		// runs.
		mLoginTask = new LoginTask(getActivity().getApplicationContext());
		mLoginTask.execute();
	}

	/**
	 * ログイン処理の結果を受けて、メイン画面を開くかメッセージを表示します。
	 */
	private void onLoginFinished(int result) {
		// Cleared first, so a later tap can start a new login even when this call returns early.
		mLoginTask = null;
		LoadingViewController.getInstance().invisible();

		FragmentActivity activity = getActivity();
		if (activity == null) {
			// タイトル画面が既に閉じられている
			return;
		}

		if (result == RESULT_OK) {
			openMainScreen(activity);
		} else {
			int message = (result == RESULT_MAINTENANCE)
					? R.string.title_maintenance_message : R.string.title_connection_error_message;
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * メイン画面を開き、ホームの URL を WebView に読み込みます。
	 */
	private void openMainScreen(FragmentActivity activity) {
		((MainActivity) activity).consumePurchaseInventoryIfNeed();

		FragmentManager manager = activity.getSupportFragmentManager();
		manager.beginTransaction()
				.replace(R.id.fragment, new MainFragment(), MainFragment.TAG)
				.commit();
		// MainFragment のビュー (fragment_main_screen を含む) をここで作る
		manager.executePendingTransactions();

		// WebViewController は TAG で登録済みの WebViewFragment を使うため、先に登録する
		manager.beginTransaction()
				.add(R.id.fragment_main_screen, new WebViewFragment(), WebViewFragment.TAG)
				.commit();
		// Without this immediate execution, the tag lookup done by WebViewController in the next
		// call would not yet find the fragment.
		manager.executePendingTransactions();

		WebViewController.getInstance().loadUrl(manager, ResourceManager.getInstance().getUrl("home"));
	}

	/**
	 * 初期化情報の取得、メンテナンス確認、共有鍵の交換、認証、リソース情報の取得を行うタスクです。
	 */
	private class LoginTask extends AsyncTask<Void, Void, Integer> {

		private final Context mContext;

		LoginTask(Context context) {
			mContext = context;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			DarknessApiClient client = new DarknessApiClient(mContext);
			try {
				JSONObject initInfo = client.getInitInfo();
				// A maintenance flag stops the chain before any key exchange or authentication.
				if (initInfo.getBoolean("is_maintenance")) {
					LogUtil.w("Server is under maintenance.");
					return RESULT_MAINTENANCE;
				}
				// Each call takes a URL from the previous response: initial_url, then url, then
				// resources. Any missing key throws JSONException, and the task ends with
				// RESULT_ERROR.
				JSONObject rsaJson = client.postRsaPublicKey(initInfo.getString("initial_url"));
				PreferenceManager.getInstance().setSharedKey(rsaJson.getString("hash"), mContext);
				JSONObject authJson = client.postAuth(rsaJson.getString("url"));
				JSONObject resourcesJson = client.getResourceInfo(authJson.getString("resources"));
				ResourceManager.init(mContext, resourcesJson);
				return RESULT_OK;
			} catch (DarknessApiException e) {
				LogUtil.e(e);
			} catch (DarknessCryptoException e) {
				LogUtil.e(e);
			} catch (JSONException e) {
				LogUtil.e(e);
			}
			// Reached only after one of the three caught exceptions has been thrown and logged.
			return RESULT_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread, so onLoginFinished can touch views and fragments.
			onLoginFinished(result);
		}
	}
}
