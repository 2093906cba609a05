/*
 * Binds each ranking entry to a row showing its rank (prefixed with "#"), name, and two labelled
 * counters, loads the avatar image by person id, and makes the avatar open that person's profile.
 * Child views are addressed by their index in `getChildViewIds`, so `update` depends on that
 * array's order.
 */
package ru.prirelix.ui.top;

import android.app.Activity;
import android.view.View;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.top.TopPerson;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.AvatarUtils;

public class TopListAdapter extends SingleTypeAdapter<TopPerson> {

	private Activity activity;

	public TopListAdapter(Activity activity, final List<TopPerson> items) {
		super(activity, R.layout.top_row_outter);
		setItems(items);
		this.activity = activity;
	}

	@Override
	protected int[] getChildViewIds() {
		// Index order: 0 rank, 1 avatar, 2 name, 3 waked count, 4 index value. The `setText`,
		// `imageView` and `view` calls in `update` use these numbers.
		return new int[] { R.id.position, R.id.avatar, R.id.name, R.id.waked, R.id.index };
	}

	@Override
	protected void update(int position, final TopPerson item) {
		setText(0, "#" + item.getPosition());
		setText(2, item.getName());
		setText(3, activity.getString(R.string.top_person_waked) + " " + item.getWaked());
		setText(4, activity.getString(R.string.top_person_index) + " " + item.getIndex());

		ImageLoader uil = ImageLoader.getInstance();
		uil.displayImage(AvatarUtils.getAvatarUrl(item.getId()), imageView(1));
		// The listener is set again on every bind, so a recycled row always opens the person it
		// currently shows.
		view(1).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ActivityHelper.startPersonActivity(item.getId(), item.getName(),
						item.hasAvatar(), activity, v);
			}
		});
	}
}
