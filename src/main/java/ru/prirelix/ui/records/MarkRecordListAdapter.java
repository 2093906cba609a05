package ru.prirelix.ui.records;

import android.app.Activity;
import android.view.View;

import com.github.kevinsawicki.wishlist.SectionSingleTypeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.domain.Profile;
import ru.prirelix.api.domain.Record;
import ru.prirelix.api.domain.RecordPerson;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.AvatarUtils;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;
import ru.prirelix.utils.CountryDB;

/**
 * List rows for records, each showing the other participant rather than the current user.
 */
public class MarkRecordListAdapter extends SectionSingleTypeAdapter<Record> {

    private Activity activity;
    private int myId;
    private CountryDB mCountries;

    public MarkRecordListAdapter(final Activity activity, final List<Record> elements) {
        super(activity, R.layout.record_mark_row);

        setItems(elements);
        this.activity = activity;
        mCountries = new CountryDB(activity);

        Profile profile = new Preferences(activity).getProfile();
        // With no stored profile myId is 0. Every row then shows the prirelix, unless that prirelix's
        // id is also 0.
        myId = profile != null ? profile.getId() : 0;
    }

    @Override
    protected int[] getChildViewIds() {
        // Indices used in update() follow this order: 0 date, 1 name, 2 country, 3 avatar, 4 age,
        // 5 header.
        return new int[]{
                R.id.date,
                R.id.prirelix_name,
                R.id.prirelix_country,
                R.id.prirelix_avatar,
                R.id.prirelix_age,
                R.id.mark_row_header};
    }

    @Override
    protected void update(int position, final Record item) {
        final RecordPerson person;
        // When the current user is the prirelix, the row shows the sleepy person instead.
        if (item.getPrirelix().getId() == myId) {
            person = item.getSleepy();
        } else {
            person = item.getPrirelix();
        }
        LogUtils.d(MarkRecordListAdapter.class.getName(), "req type: " + item.getRequestType());
        setText(0, item.getDateFormatted());

        if (person.getAge() > 0) {
            view(4).setVisibility(View.VISIBLE);
            setText(4, person.getAgeAsString());
        } else {
            // INVISIBLE rather than GONE keeps the row layout stable when the age is unknown (0 or
            // less).
            view(4).setVisibility(View.INVISIBLE);
        }

        textView(1).setText(person.getName());

        ImageLoader.getInstance().displayImage(AvatarUtils.getAvatarUrl(person.getId()), imageView(3));
        view(3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.startPersonActivity(person, activity, view);
            }
        });

        AvatarUtils.setCountryImage(person.getCountryPrefix(), imageView(2), activity);
        setText(5, item.getHeader());
        // Rows with an empty header hide the header view entirely.
        view(5).setVisibility(StringUtils.isEmpty(item.getHeader()) ? View.GONE : View.VISIBLE);
    }
}
