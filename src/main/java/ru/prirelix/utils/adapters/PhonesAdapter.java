/*
 * Presents an array of Phone objects as list rows, each a newly inflated profile_item view showing
 * the number with a leading "+" and, where it applies, a primary or not-confirmed label. Observer
 * registration does nothing, so this adapter never sends change notifications.
 */
package ru.prirelix.utils.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import ru.prirelix.R;
import ru.prirelix.api.domain.Phone;

public class PhonesAdapter implements ListAdapter {

	private Context mContext;
	private Phone[] mPhones;
	

	public PhonesAdapter(Context context, Phone[] phones) {
		mContext = context;
		mPhones = phones;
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
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public int getCount() {
		// A null array counts as an empty list rather than failing.
		return mPhones != null ? mPhones.length : 0;
	}

	@Override
	public Object getItem(int position) {
		// A position past the end yields null instead of throwing, and getItemId below applies the
		// same check and returns 0.
		return mPhones != null && mPhones.length > position ? mPhones[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return mPhones != null && mPhones.length > position ? mPhones[position].getId() : 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Phone phone = mPhones[position];
		View view = View.inflate(mContext, R.layout.profile_item, null);
		((TextView)view.findViewById(R.id.field_name)).setText("+" + phone.getPhone());
		// Primary takes precedence over unconfirmed, and a confirmed, non-primary phone keeps the
		// layout's own text.
		if (phone.getIsPrimary()) {
			((TextView)view.findViewById(R.id.text)).setText(R.string.phone_primary);
		} else if (!phone.getIsConfirmed()) {
			((TextView)view.findViewById(R.id.text)).setText(R.string.phone_notconfirmed);
		}
		// The Phone is stored as the tag so code holding the row view can read its phone back.
		view.setTag(phone);
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

}
