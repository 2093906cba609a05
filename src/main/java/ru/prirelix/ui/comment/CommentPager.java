/*
 * Pages through the comments of one record. The shared iterator sends CommentsListCommand with the
 * current offset, the limit and recordId, and returns the comment list. recordId is read at each
 * fetch, so setRecordId should come before loading. hasMore starts true so that the first page is
 * requested.
 */
package ru.prirelix.ui.comment;

import android.app.Activity;

import java.util.Collection;

import ru.prirelix.api.comment.CommentsListCommand;
import ru.prirelix.api.domain.Comment;
import ru.prirelix.core.PageIterator;
import ru.prirelix.core.ResourcePager;

public class CommentPager extends ResourcePager<Comment> {

    private Activity activity;
    private int recordId;
    PageIterator<Comment> commentPageIterator = new PageIterator<Comment>() {
        @Override
        protected Collection<Comment> nextInternal(int offset, int limit) {
            CommentsListCommand command = new CommentsListCommand(activity);
            command.setLimit(limit);
            command.setOffset(offset);
            command.setRecordId(recordId);
            return command.getResponse().getCommentsList();
        }
    };

    public CommentPager(Activity activity) {
        this.activity = activity;
        hasMore = true;
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    protected Object getId(Comment record) {
        return record.getId();
    }

    @Override
    public PageIterator<Comment> createIterator(int page, int size) {
        // Page 1 maps to offset 0 and page 3 to 2 × LIMIT. The size argument is ignored and the
        // single shared iterator is returned, so a page below 1 keeps the previous offset.
        if (page >= 1)
            commentPageIterator.setOffset((page - 1) * PageIterator.LIMIT);
        return commentPageIterator;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }
}
