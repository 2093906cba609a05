/*
 * Shows the comments of one record as a paged list. A CommentPager is made on attach and returned
 * by createPager. onCreate gives it the record id from the "id" argument after super.onCreate, and
 * the base class keeps that same pager object. Rows are drawn by CommentListAdapter, and load
 * failures get their message from ErrorMessagesHelper, with error_loading as the fallback.
 */
package ru.prirelix.ui.comment;

import android.app.Activity;
import android.os.Bundle;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;

import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.domain.Comment;
import ru.prirelix.core.ResourcePager;
import ru.prirelix.ui.PagedItemFragment;
import ru.prirelix.util.ErrorMessagesHelper;

/**
 * Comments of the record whose id comes in the "id" argument, newest first. refresh() reloads
 * from the top, so a comment just posted shows up.
 */
public class CommentListFragment extends PagedItemFragment<Comment> {

    private CommentPager commentPager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built here, before onCreate asks createPager for it.
        commentPager = new CommentPager(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments no record id is set on the pager.
        if (getArguments() != null) {
            commentPager.setRecordId(getArguments().getInt("id"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The empty view exists by now, because onViewCreated runs before onActivityCreated.
        setEmptyText(getString(R.string.empty));
    }

    @Override
    public void onDestroyView() {
        // This must come before super, because the base class then clears listView and
        // setListAdapter does nothing without it.
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    protected ResourcePager<Comment> createPager() {
        return commentPager;
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.loading;
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return ErrorMessagesHelper.getErrorMessageResId(exception, R.string.error_loading);
    }

    @Override
    protected SingleTypeAdapter<Comment> createAdapter(List<Comment> items) {
        return new CommentListAdapter(getActivity(), items);
    }
}
