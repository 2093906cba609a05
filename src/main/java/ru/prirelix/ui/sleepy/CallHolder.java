/*
 * Holds one Call in a fragment that asks to be retained on every start, so this instance and its
 * call field outlive activity re-creation.
 */
package ru.prirelix.ui.sleepy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvirix.zingaya.Call;

import ru.prirelix.R;
import ru.prirelix.ui.BaseFragment;

/**
 * Фрагмент, сохраняющий текущий звонок
 * при пересоздании активити.
 */
public class CallHolder  extends BaseFragment {

	private Call call = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.help_view_not_auth, container);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Retention is requested here on each start rather than once at creation; after the first
		// call the framework keeps this fragment instance, and its call field with it, when the
		// activity is rebuilt.
		setRetainInstance(true);
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		this.call = call;
	}


}
