package com.pririzo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririzo.controller.WebViewController;
import com.pririzo.resource.ResourceManager;

import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

/**
 * Sub-menu panel. The friend, present and help buttons open a URL looked up by key; the shop
 * button opens PurchaseFragment. MainFragment shows and hides the panel.
 */
public final class SubMenuButtonFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d("onCreateView");

		return inflater.inflate(R.layout.fragment_sub_menu_button, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LogUtil.d("onViewCreated");

		// Starts hidden; MainFragment.toggleSubMenu makes it visible.
		view.setVisibility(View.GONE);

		View button;
		button = view.findViewById(R.id.sub_menu_friend);
		if (button != null) {
			bindListenerToOpenUrl(button, "friend");
		}
		button = view.findViewById(R.id.sub_menu_present);
		if (button != null) {
			bindListenerToOpenUrl(button, "present");
		}
		button = view.findViewById(R.id.sub_menu_help);
		if (button != null) {
			bindListenerToOpenUrl(button, "help");
		}
		button = view.findViewById(R.id.sub_menu_shop);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openPurchase(getFragmentManager());
				}
			});
		}
	}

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
		wvc.loadUrl(getFragmentManager(), url);
	}

	/**
	 * Shows PurchaseFragment in the main screen; Back returns to the previous screen.
	 *
	 * @param manager the activity's FragmentManager
	 */
	static void openPurchase(FragmentManager manager) {
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_main_screen, new PurchaseFragment(), PurchaseFragment.TAG);
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
