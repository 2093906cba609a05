/*
 * Supplies tutorial pages to a ViewPager: each position becomes a TutorialPageFragment built from
 * the stored tutorial index, text replacement and object. Call the setters before the pager asks
 * for pages, since only later pages see a change.
 */
package ru.prirelix.ui.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

	private int mTutorial;
	private TutorialPageFragment.TextReplace mReplace = null;	
	private Object mObject = null;
	
	public TutorialPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void SetTutorial(int _Tutorial) {
		mTutorial = _Tutorial;
	}
	
	public void SetObject(Object _object) {
		mObject = _object;
	}
	
	public void SetTextReplace(TutorialPageFragment.TextReplace _Replace) {
		mReplace = _Replace;
	}
	
	

	@Override
	public Fragment getItem(int position) {
		return TutorialPageFragment.create(position, mTutorial, mReplace, mObject);
	}

	@Override
	public int getCount() {
		// The count comes from the table, so mTutorial must be 0 to 3.
		return TutorialPageFragment.tutorials[mTutorial].PagesCount;
	}

}
