/*
 * Binds unpaid records to rows showing the other party, who placed the call and when, the minutes
 * and cost, and any active abuse status. The current user's id comes from the stored profile in
 * Preferences and decides both the other party and the call-direction wording. When the record has
 * a PaidStatus its minutes and amount fill the row; a pay-for-two status splits the minutes into
 * two halves, and without a PaidStatus the cost fields are cleared.
 */
package ru.prirelix.ui.records;

import android.app.Activity;
import android.view.View;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;

import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.domain.PaidStatus;
import ru.prirelix.api.domain.Record;
import ru.prirelix.api.domain.RecordPerson;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;

public class UnpaidRecordsListAdapter extends SingleTypeAdapter<Record> {

    private Activity activity;
    
    public UnpaidRecordsListAdapter(Activity activity, List<Record> items) {
        super(activity, R.layout.record_unpaid_row);
        setItems(items);
        this.activity = activity;
    }

    @Override
    protected int[] getChildViewIds() {
        // Indexes into this array are used in update: 0 name, 1 call time, 2 call info, 3 length,
        // 4 cost, 5 abuse layout, 6 abuse text.
        return new int[] {R.id.name, R.id.call_time, R.id.call_info, R.id.record_length, R.id.record_cost, R.id.abuse_layout_2, R.id.abuse_text, R.id.record_layout };
    }

    @Override
    protected void update(int position, Record item) {
        RecordPerson other;
        // The stored profile is read again for every bound row.
        int myId = new Preferences(activity).getProfile().getId();
        
        if (item.getPrirelix().getId() == myId) {
            other = item.getSleepy();
        } else {
            other = item.getPrirelix();
        }

        
        setText(0, other.getName());
        // The prefix depends on whether the current user is the prirelix of the record, then the
        // formatted date follows.
        setText(1, (item.getPrirelix().getId() == myId ? "Вы будили " : "Вас будили ") + item.getDateFormatted());
        // Hidden first on every bind so a recycled row does not keep a previous record's abuse
        // notice.
        view(5).setVisibility(View.GONE);
        if (item.getPaidStatus() != null) {
            PaidStatus paidStatus = item.getPaidStatus();
            setText(3, paidStatus.getMinutes() + " " + activity.getResources().getString(R.string.min));
            String info;
            int numberOfMinutes;
            if (paidStatus.getPayForTwo()) {
                // Paying for two splits the minutes and rounds up: 5 minutes gives 3 per person, 4
                // gives 2.
                numberOfMinutes = (int) Math.ceil(paidStatus.getMinutes() / 2f);
            } else {
                numberOfMinutes = paidStatus.getMinutes();
            }
            
            // The amount is cast to int, dropping any fraction: 99.9 shows as 99.
            setText(4, Integer.toString((int) paidStatus.getAmount()) + " " + activity.getResources().getString(R.string.rub));
            info = StringUtils.getPluralString(numberOfMinutes, "минута", "минуты", "минут") + " за себя";
            
            if (paidStatus.getPayForTwo()) {
                info += ", "+numberOfMinutes+" за собеседника";
            }
            setText(2, info);
            if (paidStatus.isActiveAbuse()) {
                view(5).setVisibility(View.VISIBLE);
                view(5).setBackgroundColor(activity.getResources().getColor(R.color.like_black));
                setText(6, paidStatus.getAbuseStatus().getLabel());
            }
        } else {
            setText(2, "");
            setText(3, "");
            setText(4, "");
        }
    }
}
