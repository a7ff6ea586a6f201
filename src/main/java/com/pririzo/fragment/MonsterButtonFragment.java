/*
 * Shows the monster submenu: twelve buttons, each opening a web page whose URL is looked up by a
 * fixed key in ResourceManager and loaded through the shared WebViewController. The submenu starts
 * hidden. MainFragment shows and hides its root view when the monster button on the main row is
 * clicked. Buttons absent from the layout are skipped.
 */
package com.pririzo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pririzo.controller.WebViewController;
import com.pririzo.resource.ResourceManager;

import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

public final class MonsterButtonFragment extends Fragment {

	private boolean isInitialized = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d("onCreateView");

		View view = inflater.inflate(R.layout.fragment_monster_button, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LogUtil.d("onViewCreated");

		if (isInitialized) {
			return;
		}

		// Hiding the root here means the submenu is closed whenever its view is created, until
		// MainFragment opens it.
		view.setVisibility(View.GONE);

		View button;
		button = view.findViewById(R.id.sub_deck);
		if (button != null) {
			bindListenerToOpenUrl(button, "deck");
		}
		button = view.findViewById(R.id.sub_synergy);
		if (button != null) {
			// Keys do not always follow ids: the synergy button opens the awake_point page, and
			// the sell button opens the monster page.
			bindListenerToOpenUrl(button, "awake_point");
		}
		button = view.findViewById(R.id.sub_sell);
		if (button != null) {
			bindListenerToOpenUrl(button, "monster");
		}
		button = view.findViewById(R.id.sub_storage);
		if (button != null) {
			bindListenerToOpenUrl(button, "storage");
		}
		button = view.findViewById(R.id.sub_sacrifice);
		if (button != null) {
			bindListenerToOpenUrl(button, "sacrifice");
		}
		button = view.findViewById(R.id.sub_evolution);
		if (button != null) {
			bindListenerToOpenUrl(button, "evolution");
		}
		button = view.findViewById(R.id.sub_ex_evolution);
		if (button != null) {
			bindListenerToOpenUrl(button, "ex_evolution");
		}
		button = view.findViewById(R.id.sub_divine_evolution);
		if (button != null) {
			bindListenerToOpenUrl(button, "divine_evolution");
		}
		button = view.findViewById(R.id.sub_inherit_skill);
		if (button != null) {
			bindListenerToOpenUrl(button, "inherit_skill");
		}
		button = view.findViewById(R.id.sub_wrath_skill_change);
		if (button != null) {
			bindListenerToOpenUrl(button, "wrath_skill_change");
		}
		button = view.findViewById(R.id.sub_pawn_slot);
		if (button != null) {
			bindListenerToOpenUrl(button, "pawn_slot");
		}
		button = view.findViewById(R.id.sub_limit_break);
		if (button != null) {
			bindListenerToOpenUrl(button, "limit_break");
		}
	}

	/**
	 * Each listener captures its own key, so one helper serves all twelve buttons.
	 */
	private void bindListenerToOpenUrl(View view, final String urlKey) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openUrlWebView(urlKey);
			}
		});
	}

	/**
	 * The URL is resolved at click time and loaded with this fragment's manager, the same lookup
	 * the main button row uses.
	 */
	private void openUrlWebView(String key) {
		ResourceManager rm = ResourceManager.getInstance();
		String url = rm.getUrl(key);
		WebViewController wvc = WebViewController.getInstance();
		wvc.loadUrl(getFragmentManager(), url);
	}
}
