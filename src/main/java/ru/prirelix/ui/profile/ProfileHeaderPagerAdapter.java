/*
 * Supplies the two profile header tabs to a pager and passes data on to them. Fragments are
 * created once per position and cached in a map. The constructor creates positions 0 and 1 up
 * front, so each setter reaches both tabs even before the pager asks for them. Every setter hands
 * the same value to each cached fragment, and each fragment decides by its own position whether to
 * use it.
 */
package ru.prirelix.ui.profile;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import java.util.HashMap;
import java.util.Map;

import ru.prirelix.api.response.ProfileSocialResponse;
import ru.prirelix.api.response.SocialStatsResponse;
import ru.prirelix.api.response.TopPositionResponse;
import ru.prirelix.ui.FragmentPagerAdapter;

public class ProfileHeaderPagerAdapter extends FragmentPagerAdapter {

    private final Resources resources;
    private final Activity activity;
    /**
     * Keyed by position; getItem returns the cached instance, so no position gets a second
     * fragment.
     */
    private final Map<Integer, ProfileHeaderFragment> fragments = new HashMap<>();
    private int userId;

    public ProfileHeaderPagerAdapter(ActionBarActivity activity, FragmentManager fm, int userId) {
        super(activity);
        resources = activity.getResources();
        this.activity = activity;
        // Read only when a fragment is first created, where it becomes that fragment's "id"
        // argument.
        this.userId = userId;

        // Предварительно создаём фрагменты с пустым контентом
        getItem(0);
        getItem(1);
    }

    @Override
    public int getCount() {
        return 2;
    }

    public void setSocialStatsResponse(SocialStatsResponse socialStatsResponse) {
        for (ProfileHeaderFragment fragment : fragments.values()) {
            fragment.setSocialStatsResponse(socialStatsResponse);
        }
    }

    public void setProfileSocialResponse(ProfileSocialResponse profileSocialResponse) {
        for (ProfileHeaderFragment fragment : fragments.values()) {
            fragment.setProfileSocialResponse(profileSocialResponse);
        }
    }

    public void setTopPositionResponse(TopPositionResponse topPositionResponse) {
        for (ProfileHeaderFragment fragment : fragments.values()) {
            fragment.setTopPositionResponse(topPositionResponse);
        }
    }

    public void setUserId(int userId) {
        // Reaches only fragments already in the map; any fragment getItem creates later gets the
        // userId field set in the constructor.
        for (ProfileHeaderFragment fragment : fragments.values()) {
            fragment.setUserId(userId);
        }
    }

    @Override
    public Fragment getItem(int pos) {
        ProfileHeaderFragment fragment = fragments.get(pos);

        if (fragment == null) {
            Bundle args = new Bundle();
            // These keys must match the ones ProfileHeaderFragment.onCreate reads back.
            args.putInt("value", pos);
            args.putInt("id", userId);
            fragment = new ProfileHeaderFragment();
            fragment.setArguments(args);
            fragments.put(pos, fragment);
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Title " + position;
    }
}
