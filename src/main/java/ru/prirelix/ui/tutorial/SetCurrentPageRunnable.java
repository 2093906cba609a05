/*
 * Moves the tutorial activity's pager to the stored page position when run.
 */
package ru.prirelix.ui.tutorial;

class SetCurrentPageRunnable implements Runnable{
	TutorialActivity activity;
	int position;
	
	@Override
	public void run() {
		activity.mPager.setCurrentItem(position);
	} 
}
