/*
 * Binds each FollowPerson to a follow_row view by setting the name text and having ImageLoader
 * load the avatar into the image view, looking the avatar up by the person's id.
 */
package ru.prirelix.ui.profile;

import android.app.Activity;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.social.FollowPerson;
import ru.prirelix.util.AvatarUtils;

/**
 * Rows of a follow list: avatar and name.
 */
public class FollowListAdapter extends SingleTypeAdapter<FollowPerson> {

    public FollowListAdapter(Activity activity, List<FollowPerson> items) {
        super(activity, R.layout.follow_row);
        setItems(items);
    }

    @Override
    protected int[] getChildViewIds() {
        // The order here fixes the indexes that update uses: 0 is the avatar view and 1 the name
        // view.
        return new int[] { R.id.avatar, R.id.name };
    }

    @Override
    protected void update(int position, FollowPerson item) {
        setText(1, item.getName());
        // The avatar address comes from the person's id alone, through AvatarUtils.
        ImageLoader.getInstance().displayImage(AvatarUtils.getAvatarUrl(item.getId()), imageView(0));
    }
}
