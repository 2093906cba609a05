/*
 * Binds a Record to a record_row view for a list: getChildViewIds lists the child views, and
 * update reaches each one by its index in that array. A row shows the date, both persons' names,
 * ages, avatars and country flags, the play and comment counts, a favorite marker, an unpaid
 * notice and a five-symbol rating. Tapping either avatar opens that person through ActivityHelper.
 */
package ru.prirelix.ui.records;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.domain.PaidStatus;
import ru.prirelix.api.domain.Record;
import ru.prirelix.api.domain.RecordPerson;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.AvatarUtils;
import ru.prirelix.util.FontUtil;
import ru.prirelix.utils.CountryDB;

public class RecordsListAdapter extends SingleTypeAdapter<Record> {

    private Activity activity;
    private CountryDB mCountries;

    public RecordsListAdapter(Activity act, List<Record> items) {
        super(act, R.layout.record_row);
        setItems(items);
        activity = act;
        mCountries = new CountryDB(act);
    }

    @Override
    protected int[] getChildViewIds() {
        // Order matters because update uses array positions: 0 date, 1 and 2 names, 3 comment
        // count, 4 and 5 country images, 12 and 13 avatars, 14 plays, 15 plays icon, 16 and 17
        // ages, 18 favorite icon, 19 and 20 payment layout and text, 21 to 25 rating symbols, 26
        // comments icon.
        return new int[]{
                R.id.date, R.id.prirelix_name, R.id.sleepy_name, R.id.comments_number,
                R.id.prirelix_country, R.id.sleepy_country, R.id.record_favorite_img,
                R.id.record_star1, R.id.record_star2, R.id.record_star3, R.id.record_star4, R.id.record_star5,
                R.id.prirelix_avatar, R.id.sleepy_avatar, R.id.plays_number, R.id.plays_icon,
                R.id.prirelix_age, R.id.sleepy_age, R.id.favorite_icon, R.id.payment_layout, R.id.payment_text,
                R.id.rating1, R.id.rating2, R.id.rating3, R.id.rating4, R.id.rating5, R.id.comments_icon
        };
    }

    @Override
    protected void update(int position, Record record) {
        setText(0, record.getDateFormatted());

        final RecordPerson prirelix = record.getPrirelix();
        final RecordPerson sleepy = record.getSleepy();

        textView(1).setText(prirelix.getName());
        // An age of 0 or less hides the label with INVISIBLE rather than GONE, so the row layout
        // keeps its shape.
        if (prirelix.getAge() > 0) {
            view(16).setVisibility(View.VISIBLE);
            setText(16, prirelix.getAgeAsString());
        } else {
            view(16).setVisibility(View.INVISIBLE);
        }

        textView(2).setText(sleepy.getName());
        if (sleepy.getAge() > 0) {
            view(17).setVisibility(View.VISIBLE);
            setText(17, sleepy.getAgeAsString());
        } else {
            view(17).setVisibility(View.INVISIBLE);
        }

        ImageLoader.getInstance().displayImage(
                AvatarUtils.getAvatarUrl(prirelix.getId()), imageView(12));
        // Rows are recycled, so a fresh listener is set on each bind to replace the one from the
        // view's earlier record.
        imageView(12).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityHelper.startPersonActivity(prirelix, activity, v);
            }
        });


        ImageLoader.getInstance().displayImage(
                AvatarUtils.getAvatarUrl(sleepy.getId()), imageView(13));
        imageView(13).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityHelper.startPersonActivity(sleepy, activity, v);
            }
        });


        setText(14, Integer.toString(record.getPlays()));

        FontUtil.applyBudaFont(textView(15));
        FontUtil.applyBudaFont(textView(26));

        FontUtil.applyBudaFont(textView(18));
        // The favorite icon is shown only when the record is marked favorite, and otherwise kept
        // INVISIBLE.
        if (record.getIsFavorite()) {
            view(18).setVisibility(View.VISIBLE);
        } else {
            view(18).setVisibility(View.INVISIBLE);
        }

        int commentCount = record.getComments();
        final TextView recordComments = textView(3);
        // With no comments both the count and its icon are removed with GONE, and the text is
        // cleared.
        if (commentCount > 0) {
            recordComments.setText(Integer.toString(commentCount));
            recordComments.setVisibility(View.VISIBLE);
            textView(26).setVisibility(View.VISIBLE);
        } else {
            recordComments.setText("");
            recordComments.setVisibility(View.GONE);
            textView(26).setVisibility(View.GONE);
        }

        AvatarUtils.setCountryImage(prirelix.getCountryPrefix(), imageView(4),
                activity);
        AvatarUtils.setCountryImage(sleepy.getCountryPrefix(), imageView(5),
                activity);

        // The unpaid notice shows only when a paid status with a payment status exists and
        // isNotPaid is true; every other case hides it.
        if (record.getPaidStatus() != null) {
            PaidStatus stat = record.getPaidStatus();
            if (stat.getPaymentStatus() != null) {
                if (!stat.isNotPaid()) {
                    view(19).setVisibility(View.GONE);
                } else {
                    view(19).setVisibility(View.VISIBLE);
                    setText(20, activity.getString(R.string.record_is_not_paid));
                }
            } else {
                view(19).setVisibility(View.GONE);
            }
        } else {
            view(19).setVisibility(View.GONE);
        }

        // Subtracting 0.49 before rounding means only ratings of x.99 and up round up: 3.98 gives
        // round(3.49) = 3, 3.99 gives round(3.50) = 4; the result is then clamped to 0..5.
        int value = (int) Math.round(record.getRating() - 0.49);
        if (value > 5) {
            value = 5;
        }
        if (value < 0) {
            value = 0;
        }
        int base = 20;
        // Positions 21 to 25 hold the symbols; the first value of them get "?" in green and the
        // rest "@" in the dimmed color, so a value of 3 gives three green and two dimmed.
        for (int i = 1; i <= 5; i++) {
            FontUtil.applyBudaFont(textView(base + i));
            String str = "@";
            int color = R.color.like_black_80_op;
            if (i <= value) {
                str = "?";
                color = R.color.green;
            }
            setText(base + i, str);
            textView(base + i).setTextColor(
                    activity.getResources().getColor(color));
        }

    }
}
