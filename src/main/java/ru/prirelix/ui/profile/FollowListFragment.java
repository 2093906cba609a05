/*
 * Shows one user's follow list through the PagedItemFragment machinery, with a FollowPager as its
 * data source. onAttach makes the pager, onCreate gives it the user and list type from the
 * arguments, and createPager hands that same instance to the base class. Loaded people are shown
 * with a FollowListAdapter, and a tap passes the row's person to ActivityHelper.
 */
package ru.prirelix.ui.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;

import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.social.FollowPerson;
import ru.prirelix.core.ResourcePager;
import ru.prirelix.ui.PagedItemFragment;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.ErrorMessagesHelper;

/**
 * Whole follow list of the user in the "id" argument, of the "type" argument ("he" or "him"). A
 * tap opens that person's profile.
 */
public class FollowListFragment extends PagedItemFragment<FollowPerson> {

    /**
     * A new pager is made on each attach; it keeps the user id and type for every page it
     * requests.
     */
    private FollowPager followPager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built here, before onCreate asks createPager for it.
        followPager = new FollowPager(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the pager keeps its field defaults: user id 0 and a null type.
        if (getArguments() != null) {
            followPager.setUserId(getArguments().getInt("id"));
            followPager.setType(getArguments().getString("type"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.empty));
    }

    @Override
    public void onDestroyView() {
        // Cleared before super.onDestroyView, while the list view is still in place.
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    protected ResourcePager<FollowPerson> createPager() {
        return followPager;
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.loading;
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        // ErrorMessagesHelper picks the text for the exception, and R.string.error_loading is
        // passed along with it.
        return ErrorMessagesHelper.getErrorMessageResId(exception, R.string.error_loading);
    }

    @Override
    protected SingleTypeAdapter<FollowPerson> createAdapter(List<FollowPerson> items) {
        return new FollowListAdapter(getActivity(), items);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Reading the item from the ListView rather than from the adapter makes the position
        // account for any header rows the list holds.
        FollowPerson person = (FollowPerson) l.getItemAtPosition(position);
        ActivityHelper.startPersonActivity(person.getId(), person.getName(), person.hasAvatar(), getActivity(), v);
    }
}
