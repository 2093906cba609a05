/*
 * Presents one Profile as a fixed set of labelled rows built from profile_item in getView. The int
 * type picks the set: type 1 gives five rows ending with a masked password, and any other value
 * gives six, with a change-password row and the phone. One DataSetObserver is kept, which
 * setProfile and dataChanged notify, and a null profile makes the list empty.
 */
package ru.prirelix.utils.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.prirelix.R;
import ru.prirelix.api.domain.Profile;
import ru.prirelix.util.StringUtils;
import ru.prirelix.utils.DateHelper;

public class ProfileAdapter implements ListAdapter {
    private Context mContext;
    private Profile mProfile;
    private int mType;
    /**
     * Only the most recently registered observer is kept, because registering another replaces it.
     */
    private DataSetObserver mDataSetObserver;

    public Profile getProfile() {
        return mProfile;
    }

    public void setProfile(Profile profile) {
        mProfile = profile;
        if (mDataSetObserver != null) {
            // Invalidated rather than changed, telling the list the old data no longer holds after
            // the profile is swapped.
            mDataSetObserver.onInvalidated();
        }
    }

    public ProfileAdapter(Context context, Profile profile, int type) {
        mContext = context;
        mProfile = profile;
        mType = type;
    }

    public void dataChanged() {
        if (mDataSetObserver != null) {
            mDataSetObserver.onChanged();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObserver = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Clears the stored observer no matter which observer is passed in.
        mDataSetObserver = null;
    }

    @Override
    public int getCount() {
        // Type 1 gives rows 0 to 4, any other type adds row 5 (the phone), and with no profile
        // there are no rows.
        return mProfile == null ? 0 : (mType == 1 ? 5 : 6);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // There is no item object, so the position serves as the id, which stays stable because
        // the rows are fixed.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call inflates a new row and builds a new holder.
        View view = View.inflate(mContext, R.layout.profile_item, null);
        ViewHolder holder = new ViewHolder();
        holder.field_name = (TextView) view.findViewById(R.id.field_name);
        holder.value = (TextView) view.findViewById(R.id.text);
        view.setTag(holder);

        ViewGroup vg = (ViewGroup) view;
        int index = position;
        if (mType == 1 && position >= 5) {
            index += 3;
        }


        if (index != 2 && holder.icon != null) {
            holder.icon.setVisibility(View.GONE);
        }
        holder.value.setTextColor(mContext.getResources().getColor(R.color.dark));

        switch (index) {
            case 0:
                holder.value.setText(mProfile.getName());
                holder.field_name.setText(R.string.profile_name);
                break;
            case 1:
                // Addresses ending in this domain are left blank rather than shown.
                if (!mProfile.getEmail().endsWith("@mail.example")) {
                    holder.value.setText(mProfile.getEmail());
                }
                holder.field_name.setText(R.string.profile_email);
                break;
            case 2:
                holder.field_name.setText(R.string.profile_sex);
                int sex = mProfile.getSex();
                // -1 means unset and leaves the value blank, 0 shows the girl icon and female
                // text, and any other value shows the boy icon and male text.
                if (sex == -1) {
                    holder.value.setText("");
                } else {
                    ImageView iv = null;
                    if (holder.icon == null) {
                        iv = new ImageView(mContext);
                        iv.setId(R.id.icon);
                        holder.icon = iv;

                        // The icon is added to the inflated root, which must be a ViewGroup for
                        // the cast above to succeed.
                        vg.addView(iv);
                    } else {
                        iv = holder.icon;
                        iv.setVisibility(View.VISIBLE);
                    }

                    int id = sex == 0 ? R.drawable.icon_girl : R.drawable.icon_boy;
                    iv.setImageResource(id);
                    id = sex == 0 ? R.string.profile_female : R.string.profile_male;
                    holder.value.setText(id);

                    // Copies the params the parent assigned on addView, then places the icon left
                    // of the value with a 20 px right margin, and LEFT_OF only takes effect inside
                    // a RelativeLayout.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv.getLayoutParams());
                    params.addRule(RelativeLayout.LEFT_OF, holder.value.getId());
                    params.setMargins(0, 0, 20, 0);
                    iv.setLayoutParams(params);
                }
                break;
            case 3:
                holder.field_name.setText(R.string.profile_birthdate);
                // A missing birthdate, or one whose getYear() is 4, leaves the value blank.
                if (mProfile.getBirthdate() != null && mProfile.getBirthdate().getYear() != 4) {
                    holder.value.setText(DateHelper.getBirthDate(mProfile.getBirthdate()));
                }
                break;
            case 4:
                if (mType == 1) {
                    holder.field_name.setText(R.string.profile_password);
                    if (StringUtils.isNotEmpty(mProfile.getPassword())) {
                        // The password itself is never shown, and the fixed mask appears only when
                        // one is set.
                        holder.value.setText("********");
                    }
                } else {
                    holder.field_name.setText(R.string.profile_change_password);
                }
                break;
            case 5:
                // Row 5 is reached only when type is not 1, since only then does getCount return
                // 6.
                holder.value.setText("+" + mProfile.getPhone());
                holder.field_name.setText(R.string.profile_phone);
                break;
        }
        return view;
    }

    private class ViewHolder {
        TextView field_name;
        TextView value;
        ImageView icon;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // Emptiness follows the profile, as getCount does.
        return mProfile == null;
    }

}
