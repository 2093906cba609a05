package ru.prirelix.ui.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.androidquery.AQuery;

import ru.prirelix.R;
import ru.prirelix.ui.BaseFragment;

public class HelpFragment extends BaseFragment {

	private String url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.help_fragment, null);
		aq = new AQuery(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		WebView view = aq.id(R.id.web_view).getWebView();

		// Runs on every onStart, so coming back to the fragment reloads the page from the start.
		view.loadUrl("file:///android_asset/" + url);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be set before the fragment is created, as HelpActivity.showFragment
		// does with setArguments.
		url = getArguments().getString("object.name");

		if (!isTwoPane()) {
			setActionBarTitle(getArguments().getString("title"));
		}
	}
}
