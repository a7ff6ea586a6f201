/*
 * Hosts three child fragments: the main button row, the menu submenu and the monster submenu. It
 * keeps at most one submenu open, because each toggle collapses both submenus before opening its
 * own. Each toggle also marks the matching main button as selected. The toggles read the child
 * views without null checks, so they rely on all children having created their views.
 */
package com.pririzo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.pririzo.R;

public final class MainFragment extends Fragment {

	protected static final String TAG = "MainFragment";

	private MainButtonFragment mMainButtonFragment;
	private SubMenuButtonFragment mSubMenuFragment;
	private MonsterButtonFragment mMonsterFragment;

	@SuppressWarnings("UnusedDeclaration")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_main, container, false);

		mMainButtonFragment = new MainButtonFragment();
		mSubMenuFragment = new SubMenuButtonFragment();
		mMonsterFragment = new MonsterButtonFragment();
		// The children go into getFragmentManager(), the same manager MainButtonFragment searches
		// for this fragment. The commit runs asynchronously, so the child views do not yet exist
		// when this method returns.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_main_button, mMainButtonFragment);
		ft.replace(R.id.fragment_sub_menu_button, mSubMenuFragment);
		ft.replace(R.id.fragment_monster_button, mMonsterFragment);
		ft.commit();

		return root;
	}

	void toggleMonsterMenu() {
		View view = mMonsterFragment.getView();
		View monsterButton = mMainButtonFragment.getMonsterButton();

		// An open monster menu is simply hidden; otherwise both menus are collapsed first, so only
		// this one shows.
		if (view.getVisibility() == View.VISIBLE) {
			monsterButton.setSelected(false);
			view.setVisibility(View.GONE);
		}
		else {
			collapseSubMenus();
			monsterButton.setSelected(true);
			view.setVisibility(View.VISIBLE);
		}
	}

	void toggleSubMenu() {
		View view = mSubMenuFragment.getView();
		View menuButton = mMainButtonFragment.getMenuButton();

		// Mirrors toggleMonsterMenu for the menu submenu and its button.
		if (view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
			menuButton.setSelected(false);
		} else {
			collapseSubMenus();
			menuButton.setSelected(true);
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops at the first missing piece, so any later resets are skipped. For example, if the
	 * monster view does not exist yet, the monster button is deselected but the menu button and
	 * submenu are left as they are.
	 */
	void collapseSubMenus() {
		if (null == mMainButtonFragment) {return;}
		if (null == mMainButtonFragment.getMonsterButton()) {return;}

		mMainButtonFragment.getMonsterButton().setSelected(false);
		if (null == mMonsterFragment || null == mMonsterFragment.getView()) {return;}

		mMonsterFragment.getView().setVisibility(View.GONE);
		if (null == mMainButtonFragment.getMenuButton()) {return;}

		mMainButtonFragment.getMenuButton().setSelected(false);
		if (null == mSubMenuFragment || null == mSubMenuFragment.getView()) {return;}

		mSubMenuFragment.getView().setVisibility(View.GONE);
	}

	/**
	 * mMainButtonFragment is set only in onCreateView, so this needs that method to have run.
	 */
	void setMainButtonEnabled(boolean enabled) {
		mMainButtonFragment.setMainButtonEnabled(enabled);
	}
}
