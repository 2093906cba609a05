/*
 * Shows one period's paged ranking list under a header that highlights that period's single
 * winner. The period and a loader id come from the fragment arguments. The period feeds
 * `TopPager`, which loads the list pages, and `loadWinner`, which runs a separate one-item
 * request. The winner response is cached in a field and saved across recreation, so `onStart`
 * renders it again instead of refetching. Row clicks either go to the hosting activity (two-pane)
 * or start a profile activity.
 */
package ru.prirelix.ui.top;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.top.TopPerson;
import ru.prirelix.api.top.WinnersListCommand;
import ru.prirelix.api.top.WinnersResponse;
import ru.prirelix.core.ResourcePager;
import ru.prirelix.ui.OnItemSelectedListener;
import ru.prirelix.ui.PagedItemFragment;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.AvatarUtils;
import ru.prirelix.util.ErrorMessagesHelper;
import ru.prirelix.util.FontUtil;

public class TopListFragment extends PagedItemFragment<TopPerson> {

	private TopPager topPager;
	private String period;
	private int position;
	private OnItemSelectedListener callback;
	private TopListHeader topListHeader;
	private WinnersResponse winnersResponse;

	public void onAttach(Activity activity) {
	  super.onAttach(activity);
	  // The pager must exist before `onCreate` calls `setPeriod` on it. The host activity must
	  // implement `OnItemSelectedListener`, or this cast throws.
	  topPager = new TopPager(activity);
	  callback = (OnItemSelectedListener) activity;
	}

	/**
	 * Looks up views inside the list header, not the fragment layout, so it works only after
	 * `configureList` has created `topListHeader`.
	 */
	private View findViewById(int id) {
		return topListHeader.getHeaderView().findViewById(id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.empty));
	}

	@Override
	public void onDestroyView() {
		setListAdapter(null);
		super.onDestroyView();
	}

	@Override
	protected void configureList(Activity activity, ListView listView) {
		if (isTwoPane()) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		super.configureList(activity, listView);
		// The header is added to the list adapter here, before `onStart` can call `renderWinner`,
		// which reads the header's views.
		topListHeader = (new TopListHeader(getActivity(), 1));
		topListHeader.setList(getListAdapter());
	}

	@Override
	protected ResourcePager<TopPerson> createPager() {
		return topPager;
	}

	@Override
	protected int getLoadingMessage() {
		return R.string.loading;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.top_item_list, null);
		return view;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			period = savedInstanceState.getString("value");
			position = savedInstanceState.getInt("id");
			winnersResponse = (WinnersResponse) savedInstanceState.getSerializable("winnersResponse");
		}
		// Arguments, when present, take precedence over saved-state values for the period and
		// loader id.
		if (getArguments() != null && getArguments().containsKey("value")) {
			period = getArguments().getString("value");
			position = getArguments().getInt("id");
		}
		topPager.setPeriod(period);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("winnersResponse", winnersResponse);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reuses a winner restored from saved state instead of issuing another request.
		if (winnersResponse == null) {
			loadWinner();
		} else {
			renderWinner();
		}
	}

	@Override
	protected int getErrorMessage(Exception exception) {
		return ErrorMessagesHelper.getErrorMessageResId(exception, R.string.error_loading);
	}

	@Override
	protected SingleTypeAdapter<TopPerson> createAdapter(List<TopPerson> items) {
		return new TopListAdapter(getActivity(), items);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The item comes from the list view rather than the adapter, so the position already
		// accounts for the header row.
		TopPerson person = (TopPerson) l.getItemAtPosition(position);
		Bundle args = new Bundle();
		args.putSerializable("person", person);
		args.putInt("position", position);

		if (isTwoPane()) {
			getListView().setItemChecked(position, true);
			callback.onItemSelected(args);
		} else {
			ActivityHelper.startPersonActivity(person.getId(), person.getName(), person.hasAvatar(), getActivity(), v);
		}
	}

	@Override
	public Loader<List<TopPerson>> onCreateLoader(int id, final Bundle args) {
		final ThrowableLoader<List<TopPerson>> parentLoader = (ThrowableLoader<List<TopPerson>>) super.onCreateLoader(id, args);
		// Wraps the parent loader so a load that runs after the fragment has detached returns an
		// empty list instead of querying without an activity.
		return new ThrowableLoader<List<TopPerson>>(getActivity(), items) {

			@Override
			public List<TopPerson> loadData() throws Exception {
				if (getActivity() != null) {
					return parentLoader.loadData();
				} else {
					return Collections.emptyList();
				}
			}
		};
	}

	protected void loadWinner() {
		Bundle args = new Bundle();
		args.putString("value", period);
		// Uses the per-tab id from the arguments (for example 41 for the week tab), so each tab's
		// winner loader stays separate. `restartLoader` discards any earlier result for that id.
		getLoaderManager().restartLoader(position, args, loadWinnerCallbacks);
	}

	protected LoaderManager.LoaderCallbacks<WinnersResponse> loadWinnerCallbacks = new LoaderManager.LoaderCallbacks<WinnersResponse>() {

		@Override
		public void onLoaderReset(Loader<WinnersResponse> loader) {
		}

		@Override
		public Loader<WinnersResponse> onCreateLoader(int id, final Bundle args) {
			return new ThrowableLoader<WinnersResponse>(getActivity(), null) {

				@Override
				public WinnersResponse loadData() throws Exception {
					WinnersListCommand cmd = new WinnersListCommand(TopListFragment.this.getActivity());
					cmd.setPeriod(args.getString("value"));
					// The winner request asks for one entry, starting at the first.
					cmd.setLimit(1);
					cmd.setOffset(0);
					return cmd.getResponse();
				}
			};
		}

		@Override
		public void onLoadFinished(Loader<WinnersResponse> loader, WinnersResponse data) {
			winnersResponse = data;
			renderWinner();
		}
	};

	private void renderWinner() {
		// The winner block is shown only when the response, its container and the winner are all
		// non-null. Otherwise `winner_layout` is hidden, but the caption is still set.
		boolean visible = winnersResponse != null && winnersResponse.getWinnersContainer() != null
				&& winnersResponse.getWinnersContainer().getWinner() != null;

		if (visible) {
			final TopPerson winner = winnersResponse.getWinnersContainer().getWinner();
			TextView nameText = (TextView) findViewById(R.id.name);
			TextView wakedText = (TextView) findViewById(R.id.waked);
			TextView indexText = (TextView) findViewById(R.id.index);
			TextView positionText = (TextView) findViewById(R.id.position);
			ImageView imageView = (ImageView) findViewById(R.id.avatar);

			nameText.setText(winner.getName());
			wakedText.setText(getResources().getString(R.string.top_person_waked) + " "
					+ winner.getWaked());
			indexText.setText(getResources().getString(R.string.top_person_index) + " "
					+ winner.getIndex());
			// The rank cell of the winner row gets a fixed one-character text in a larger custom
			// font instead of a number.
			positionText.setText("g");
			positionText.setTextSize(22);
			FontUtil.applyBudaFont(positionText);

			ImageLoader uil = ImageLoader.getInstance();
			uil.displayImage(AvatarUtils.getAvatarUrl(winner.getId()), imageView);

			findViewById(R.id.winner_header_layout).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ActivityHelper.startPersonActivity(winner.getId(), winner.getName(), winner.hasAvatar(),
							getActivity(), v);
				}
			});
		}

		findViewById(R.id.winner_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
		TextView winnerText = (TextView) findViewById(R.id.winner_text);
		String text = "Лучший будист ";
		// Only "day" and "week" are matched. Any other period, including null, gets the month
		// wording.
		text += "day".equals(period) ? "вчерашнего дня" : "week".equals(
				period) ? "прошлой недели" : "прошедшего месяца";
		winnerText.setText(text);
	}
}
