/*
 * Hosts three ranking tabs (day, week, month) in a pager, keeps the selected tab in sync with the
 * tab strip or, in two-pane mode, with an action-bar drop-down list, and logs each switch as an
 * analytics event. `tabPosition` is the shared state: it is restored from saved state in
 * `onCreate`, updated by both the page listener and the drop-down callback, and saved again in
 * `onSaveInstanceState`. In two-pane mode, a list row selection arrives through `onItemSelected`
 * and opens a profile in the side container, which `showFragment` swaps in. `fragment` tracks
 * whatever that container currently holds.
 */
package ru.prirelix.ui.top;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.widget.SimpleAdapter;

import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.api.top.TopPerson;
import ru.prirelix.ui.FragmentProvider;
import ru.prirelix.ui.OnItemSelectedListener;
import ru.prirelix.ui.PagerActivity;
import ru.prirelix.ui.ViewPager;
import ru.prirelix.ui.profile.ProfileFragment;
import ru.prirelix.ui.view.ActionBarAdapter;
import ru.prirelix.util.ActivityHelper;

public class TopActivity extends PagerActivity implements OnItemSelectedListener {

	private TabPageIndicator indicator;
	private ViewPager pager;
	private TopPagerAdapter adapter;
	private int tabPosition = 0;
	private Fragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.top);
		setTitle(isTwoPane() ? "" : getString(R.string.tabTop));
		// The tab position must be restored before the drop-down selection and `scheduleSetItem`
		// below use it.
		if (savedInstanceState != null) {
			tabPosition = savedInstanceState.getInt("tabPosition");
		}
		if (isTwoPane()) {
			// The drop-down rows must stay in pager order (day, week, month), because the callback
			// passes the row index straight to `setItem`.
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(getAdapter(), new ActionBar.OnNavigationListener() {
			    @Override
			    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			    	pager.setItem(itemPosition);
			    	tabPosition = itemPosition;
			        return true;
			    }
			});
			getSupportActionBar().setSelectedNavigationItem(tabPosition);
		} else {
			// In single-pane mode, a fragment the fragment manager restored into the container
			// from an earlier two-pane instance is removed, so it does not reappear.
			FragmentManager fm = getSupportFragmentManager();
	        fragment = fm.findFragmentById(R.id.fragment_container);
	        if (fragment != null) {
	        	FragmentTransaction ft = fm.beginTransaction();
	            ft.remove(fragment);
	            ft.commit();
	        }
		}
		indicator = (TabPageIndicator) findViewById(R.id.tpi_header);
		pager = (ViewPager) findViewById(R.id.vp_pages);
		adapter = new TopPagerAdapter(this, getSupportFragmentManager());
		pager.setAdapter(adapter);
		// The layout may lack a tab strip. When it is present, the page listener is attached to
		// the strip, which takes the pager's listener for itself.
		if (indicator != null) {
			indicator.setOnPageChangeListener(this);
			indicator.setViewPager(pager);
		} else {
			pager.setOnPageChangeListener(this);
		}

		pager.scheduleSetItem(tabPosition);
		// With only three pages, a limit of 3 keeps every tab's fragment alive while swiping.
		pager.setOffscreenPageLimit(3);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		FlurryAgent.logEvent("Top page");
	}

	/**
	 * Builds the drop-down adapter from `getNavigationData` and uses the top-level title resource
	 * for the action-bar label.
	 */
	private SimpleAdapter getAdapter() {
		ActionBarAdapter adapter = new ActionBarAdapter(this, getNavigationData(), android.R.layout.simple_list_item_1,
	            new String[] {"title", "description"},
	            new int[] {android.R.id.text1, android.R.id.text2});
		adapter.setTitleResId(R.string.tabTop);
		return adapter;
	}

	/**
	 * Returns one map per tab, keyed only by "title", in the same order as
	 * `TopPagerAdapter.getPageTitle`.
	 */
	public List<Map<String, Object>> getNavigationData(){
		List<Map<String, Object>> data = new ArrayList<Map<String,Object>>();

		Map<String, Object> datum = new HashMap<String, Object>();
		datum.put("title", getResources().getString(R.string.top_day));
		Map<String, Object> datum1 = new HashMap<String, Object>();
		datum1.put("title", getResources().getString(R.string.top_week));
		Map<String, Object> datum2 = new HashMap<String, Object>();
		datum2.put("title", getResources().getString(R.string.top_month));
		data.add(datum);
		data.add(datum1);
		data.add(datum2);
		return data;
	}

	public void onPageSelected(int position) {
		super.onPageSelected(position);
		tabPosition = position;
		// Mirrors a swipe into the drop-down so both controls show the same tab.
		if (isTwoPane()) {
			getSupportActionBar().setSelectedNavigationItem(tabPosition);
		}
		String tab = "Top: Switch to ";
		// Any position outside 0 to 2 logs the bare prefix unchanged.
		switch (position) {
			case 0:
				tab += " day tab";
				break;
			case 1:
				tab += " week tab";
				break;
			case 2:
				tab += " month tab";
				break;
		}
		FlurryAgent.logEvent(tab);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tabPosition", tabPosition);
	}

	@Override
	protected FragmentProvider getProvider() {
		return adapter;
	}

	@Override
	protected boolean isRootActivity() {
		return true;
	}

	@Override
	public void onItemSelected(Bundle args) {
		args.getInt("position");
		TopPerson person = (TopPerson) args.getSerializable("person");
		if (isTwoPane()) {
			Intent intent = ActivityHelper.getUserActivityIntent(this, person.getId(), person.getName(), person.hasAvatar());
			ProfileFragment fragment = new ProfileFragment();
			fragment.setArguments(intent.getExtras());
			showFragment(fragment);
		}
	}

	/**
	 * Shows a given fragment in the Fragment Container.
	 */
	private void showFragment(Fragment fragment) {
		findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
		// Remove the fragment currently shown in the container.
		if (this.fragment != null) {
			transaction.remove(this.fragment);
		}
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
		this.fragment = fragment;
	}

}
