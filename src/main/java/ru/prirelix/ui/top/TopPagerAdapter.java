/*
 * Supplies the three ranking tabs. Each position gets a new `TopListFragment` whose arguments
 * carry the period name and a loader id, plus the matching tab title.
 */
package ru.prirelix.ui.top;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import ru.prirelix.R;
import ru.prirelix.ui.FragmentPagerAdapter;

public class TopPagerAdapter extends FragmentPagerAdapter {

	private final Resources resources;
	private final Activity activity;

	public TopPagerAdapter(ActionBarActivity activity, FragmentManager fm) {
		super(activity);
		this.resources = activity.getResources();
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return 3;
	}

	public Fragment getItem(int position) {
		TopListFragment topListFragment = new TopListFragment();

		Bundle args = new Bundle();
		// Loader id for this tab's winner request
		args.putInt("id", position + 40);

		switch (position) {
			// An out-of-range position returns null before any arguments are attached.
			default:
				return null;
			case 0:
				// These period strings must match what `TopListFragment.renderWinner` and the list
				// commands expect.
				args.putString("value", "day");
				break;
			case 1:
				args.putString("value", "week");
				break;
			case 2:
				args.putString("value", "month");
				break;
		}

		topListFragment.setArguments(args);
		return topListFragment;

	}

	public CharSequence getPageTitle(int position) {
		// Titles follow the same day, week, month order as `getItem` and the activity's drop-down
		// list.
		switch (position) {
			case 0:
				return resources.getString(R.string.top_day);
			case 1:
				return resources.getString(R.string.top_week);
			case 2:
				return resources.getString(R.string.top_month);
			default:
				return null;
		}
	}
}
