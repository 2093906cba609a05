/*
 * Binds Comment items into comment_row views for a list. Each row shows the author's name, a short
 * relative time, the content and an avatar. Tapping the avatar opens the author's person screen.
 * getChildViewIds fixes the index order that update relies on.
 */
package ru.prirelix.ui.comment;

import android.app.Activity;
import android.view.View;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.domain.Comment;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.AvatarUtils;
import ru.prirelix.util.DateHelper;
import ru.prirelix.util.DateParser;

public class CommentListAdapter extends SingleTypeAdapter<Comment> {

    private Activity activity;

    public CommentListAdapter(Activity activity, List<Comment> items) {
        super(activity, R.layout.comment_row);
        setItems(items);
        this.activity = activity;
    }

    @Override
    protected int[] getChildViewIds() {
        // Indexes 0 to 4 in update refer to these ids in this order: avatar, name, time, text,
        // empty space.
        return new int[] { R.id.avatar, R.id.name, R.id.time, R.id.text, R.id.empty_space };
    }

    @Override
    protected void update(int position, final Comment item) {
        setText(1, item.getName());
        Date createdAt = DateHelper.parse(item.getCreated());
        // When the date cannot be parsed, the time text is cleared for this row.
        if (createdAt != null) {
            setText(2, DateParser.getPastString(createdAt).getShortLabel());
        } else {
            setText(2, "");
        }
        setText(3, item.getContent());
        // The spacer is shown only for non-root comments.
        view(4).setVisibility(item.isRoot() ? View.GONE : View.VISIBLE);
        ImageLoader.getInstance().displayImage(AvatarUtils.getAvatarUrl(item.getUserId()), imageView(0));
        // The listener is reset on every bind so that a recycled row opens the author of its
        // current item.
        imageView(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.startPersonActivity(item.getUserId(), item.getName(), item.getHasAvatar(), activity, v);
            }
        });
    }

}
