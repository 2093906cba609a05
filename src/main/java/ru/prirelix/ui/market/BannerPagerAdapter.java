/*
 * Pages market banners in a view pager, one BannerFragment per banner. The list is loaded once
 * from BannerService in the constructor. showed reports a SHOW result for a page to
 * BackgroundService at most once per banner id for the life of the adapter.
 */
package ru.prirelix.ui.market;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.prirelix.api.domain.Banner;
import ru.prirelix.enu.BannerResultAction;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.srv.BannerService;

public class BannerPagerAdapter  extends FragmentStatePagerAdapter {
    private List<Banner> banners = new ArrayList<Banner>();
    /**
     * Ids of banners already reported as shown; showed checks this list so the same banner is
     * never reported twice.
     */
    private List<Integer> sentBannersShowed = new ArrayList<Integer>();

    private final Resources resources;
    private final Activity activity;

    public BannerPagerAdapter(ActionBarActivity activity, FragmentManager fm, Fragment parent) {
        // Pages are managed by the parent fragment's child fragment manager, so they live inside
        // that fragment.
        super(parent.getChildFragmentManager());
        resources = activity.getResources();
        this.activity = activity;

        BannerService bs = new BannerService(activity);
        banners = bs.getMarketBanners();
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    public void showed(int position) {
        // Positions past the end of the list are ignored, so a call for a stale page does nothing.
        if (position < banners.size()) {
            Banner b = banners.get(position);
            if (!sentBannersShowed.contains(b.getId())) {
                BackgroundService.bannerShowed(activity, b.getId(), BannerResultAction.SHOW);
                sentBannersShowed.add(b.getId());
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        if (position > banners.size())
            return null;

        Banner b = banners.get(position);


        return new BannerFragment(b);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
