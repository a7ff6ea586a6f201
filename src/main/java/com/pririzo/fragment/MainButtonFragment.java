/*
 * Shows the main row of navigation buttons. Four of them open a web page whose URL is looked up by
 * key in ResourceManager. The monster and menu buttons toggle the sibling submenus through the
 * MainFragment found by id. MainFragment calls back here to get those two buttons for their
 * selected state and to enable or disable the whole row. A button missing from the layout is
 * skipped rather than failing.
 */
package com.pririzo.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pririzo.controller.WebViewController;
import com.pririzo.resource.ResourceManager;

import jp.pririzo.R;

public final class MainButtonFragment extends Fragment {

	protected static final String TAG = "MainButtonFragment";

	private MainFragment mMainFragment;
	private boolean isInitialized = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.fragment_main_button, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");

		// Setup runs once per fragment instance; later calls to onViewCreated return here.
		if (isInitialized) {
			return;
		}

		// Looks up the fragment at R.id.fragment in this fragment's manager. The cast fails unless
		// it is a MainFragment, and the two toggle listeners below call it.
		mMainFragment = (MainFragment) getFragmentManager().findFragmentById(R.id.fragment);

		View button;
		button = view.findViewById(R.id.main_home);
		if (button != null) {
			bindListenerToOpenUrl(button, "home");
		}
		button = view.findViewById(R.id.main_mission);
		if (button != null) {
			bindListenerToOpenUrl(button, "mission");
		}
		button = view.findViewById(R.id.main_battle);
		if (button != null) {
			bindListenerToOpenUrl(button, "battle");
		}
		button = view.findViewById(R.id.main_monster);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mMainFragment.toggleMonsterMenu();
				}
			});
		}
		button = view.findViewById(R.id.main_summon);
		if (button != null) {
			bindListenerToOpenUrl(button, "summon");
		}
		button = view.findViewById(R.id.main_menu);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mMainFragment.toggleSubMenu();
				}
			});
		}

		isInitialized = true;
	}

	/**
	 * The listener captures only the key; the URL is resolved when the button is clicked, not when
	 * it is bound.
	 */
	private void bindListenerToOpenUrl(View view, final String urlKey) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openUrlWebView(urlKey);
			}
		});
	}

	private void openUrlWebView(String key) {
		ResourceManager rm = ResourceManager.getInstance();
		String url = rm.getUrl(key);
		WebViewController wvc = WebViewController.getInstance();
		// The page is loaded through the shared controller, which is given this fragment's
		// manager.
		wvc.loadUrl(getFragmentManager(), url);
	}

	/**
	 * Returns null before the view exists; collapseSubMenus in MainFragment checks for that.
	 */
	View getMenuButton() {
		if (getView() == null) {
			return null;
		}
		return getView().findViewById(R.id.main_menu);
	}

	View getMonsterButton() {
		if (getView() == null) {
			return null;
		}
		return getView().findViewById(R.id.main_monster);
	}

	/**
	 * Enables or disables all six buttons at once. It does nothing before the view exists, and ids
	 * missing from the layout are skipped.
	 */
	void setMainButtonEnabled(boolean enabled) {
		View v = getView();
		if (v == null) {return;}

		setEnabledOf(v, R.id.main_home, enabled);
		setEnabledOf(v, R.id.main_mission, enabled);
		setEnabledOf(v, R.id.main_battle, enabled);
		setEnabledOf(v, R.id.main_monster, enabled);
		setEnabledOf(v, R.id.main_summon, enabled);
		setEnabledOf(v, R.id.main_menu, enabled);
	}

	private static void setEnabledOf(View root, int id, boolean enabled) {
		View view = root.findViewById(id);
		if (view != null) {
			view.setEnabled(enabled);
		}
	}
}
