/*
 * Lets the user tick which of the provider's channels to keep, then writes the ticked set back
 * into the user's channel selection. Each resume fetches the provider's full channel list into
 * allChannelsForProvider. The adapter, the row click handler and the Select All and Deselect All
 * buttons all read and flip the isSelected flag on those same Channel objects. Nothing is saved
 * while ticking: on pause the flags become the stored selection, which is saved, and the followed
 * series and watchlist are asked to reload.
 */
package com.ralnoren.android.ui.fragments.settings;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.channel.Channel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.User;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.util.AnalyticsHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * When the channel list is selectable. This fragment will list all possible channels to pick from
 */
public class SettingsAllChannelsFragment extends AbstractBaseFragment {

	private RecyclerView recyclerView;
	private Button btnSelectAll;
	private Button btnDeselectAll;
	private View loadingView;
	/**
	 * Null until the first successful response, so the adapter reports zero rows until then. Both
	 * buttons stay hidden until it is set, so their handlers only run against a loaded list.
	 * Between resume and pause it also holds the user's edits, as isSelected flags.
	 */
	private List<Channel> allChannelsForProvider;

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_settings_all_channels);
		if (view == null) {
			return null;
		}

		setHasOptionsMenu(true);

		loadingView = view.findViewById(R.id.settings_loading);

		recyclerView = view.findViewById(R.id.settings_channels_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		ChannelsAdapter adapter = new ChannelsAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);

		final int marginBaseline = getResources().getDimensionPixelSize(R.dimen.margin_baseline);
		// Every row gets a bottom margin and only the adapter's first row gets a top margin. Rows
		// are therefore separated by one margin, and the list has one margin above its first row
		// and below its last.
		RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.bottom = marginBaseline;
				if(parent.getChildAdapterPosition(view) == 0) {
					outRect.top = marginBaseline;
				}
			}
		};
		recyclerView.addItemDecoration(itemDecoration);

		btnSelectAll = view.findViewById(R.id.btn_select_all);
		// refreshData, run from onResume, hides both buttons again and only shows them once
		// channels have arrived.
		btnSelectAll.setVisibility(View.GONE);
		btnSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AnalyticsHelper.trackEvent(getContext(), "Settings", "Channels", "Select All", null);
				for (Channel channel : allChannelsForProvider) {
					channel.isSelected = true;
				}
				// The flags change on the model objects, so the whole adapter is redrawn to rebind
				// every checkbox.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		});

		btnDeselectAll = view.findViewById(R.id.btn_select_none);
		btnDeselectAll.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AnalyticsHelper.trackEvent(getContext(), "Settings", "Channels", "Deselect All", null);
				for (Channel channel: allChannelsForProvider) {
					channel.isSelected = false;
				}
				recyclerView.getAdapter().notifyDataSetChanged();
				// Deselecting all leaves nothing ticked, so the toast warns the user. If the
				// selection is still empty at pause, saveCurrentChannelSelection falls back to the
				// first channel.
				Toast.makeText(getContext(), R.string.settings_select_one, Toast.LENGTH_LONG).show();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshData();

		AnalyticsHelper.trackScreenView(getActivity(), "Settings / All Channels");
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving here happens before the next onResume's refreshData replaces
		// allChannelsForProvider with the list from a new response, so ticks made on this screen
		// are not lost.
		saveCurrentChannelSelection();
	}

	/**
	 * Turns the isSelected flags into the stored selection: stored ids that are not ticked in the
	 * loaded list are dropped, then every ticked id is added. Example: channels 1, 2 and 3, with 1
	 * and 3 ticked, and a stored selection of 2, 3 and 7. The ids 2 and 7 are removed, leaving 3,
	 * and then 1 and 3 are added.
	 */
	private void saveCurrentChannelSelection() {
		// nothing to save while the channel list has not been loaded
		if (allChannelsForProvider == null) {
			return;
		}

		User.ChannelSelection userChannelSelection = ApiUserFacade.getInstance().getUser().getChannelSelection();

		//first, update the user's current channel selection
		HashSet<Integer> selectionHashSet = new HashSet<>();
		for (Channel channel: allChannelsForProvider) {
			if (channel.isSelected) {
				selectionHashSet.add(channel.id);
			}
		}

		// The set holds only ticked ids from this list, so stored ids that are absent from the
		// loaded list are removed as well.
		Iterator<Integer> it = userChannelSelection.iterator();
		while (it.hasNext()){
			Integer channelId = it.next();
			if (!selectionHashSet.contains(channelId)) {
				it.remove();
			}
		}

		for (Channel channel: allChannelsForProvider) {
			if (channel.isSelected) {
				userChannelSelection.add(channel.id);
			}
		}
		// An empty result with channels available stores the first loaded channel, so a loaded
		// non-empty list never saves an empty selection. An empty channel list saves an empty
		// selection.
		if (userChannelSelection.isEmpty() && !allChannelsForProvider.isEmpty()) {
			userChannelSelection.add(allChannelsForProvider.get(0).id);
			Toast.makeText(getContext(), R.string.settings_select_one, Toast.LENGTH_LONG).show();
		}

		ApiUserFacade.getInstance().saveChannelSelection();

		// refresh followed series and watchlist
		ApiUserFacade.getInstance().user.getFollowedSeries(true, null, null);
		ApiUserFacade.getInstance().user.getWatchlist(true, null, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		if(searchMenuItem != null) {
			searchMenuItem.setVisible(false);
		}
	}

	/**
	 * Puts the screen into its loading state, then requests the provider's channels. The success
	 * listener shows the list and buttons; the error listener hides everything and shows an error
	 * toast.
	 */
	private void refreshData() {
		loadingView.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
		btnSelectAll.setVisibility(View.GONE);
		btnDeselectAll.setVisibility(View.GONE);

		final String userProviderId = ApiUserFacade.getInstance().getUser().getProviderId();
		ApiFacade.getInstance().channel.getListOfChannelsForProvider(
				userProviderId,
				false,
				new Response.Listener<List<Channel>>() {
					@Override
					public void onResponse(List<Channel> channels) {
						if(!isAdded()) return; //the response came too late
						if (userProviderId.equals("0")) { //provider "0" is sorted by name
							// String.compareTo is case-sensitive, so "Zulu" sorts before "alpha".
							// Lists from other providers keep the order they arrive in.
							Collections.sort(channels, new Comparator<Channel>() {
								@Override
								public int compare(Channel o1, Channel o2) {
									return o1.name.compareTo(o2.name);
								}
							});
						}
						allChannelsForProvider = channels;

						// A reload always starts at the top of the list rather than at the
						// previous scroll offset.
						recyclerView.scrollToPosition(0);
						recyclerView.getAdapter().notifyDataSetChanged();
						loadingView.setVisibility(View.GONE);
						recyclerView.setVisibility(View.VISIBLE);
						btnSelectAll.setVisibility(View.VISIBLE);
						btnDeselectAll.setVisibility(View.VISIBLE);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(!isAdded()) return; //the response came too late
						loadingView.setVisibility(View.GONE);
						recyclerView.setVisibility(View.GONE);
						btnSelectAll.setVisibility(View.GONE);
						btnDeselectAll.setVisibility(View.GONE);
						Toast.makeText(getContext(), R.string.settings_error, Toast.LENGTH_LONG).show();
					}
				}
		);
	}

	private class ChannelsViewHolder extends RecyclerView.ViewHolder {
		public ImageView channelIcon;
		public TextView channelName;
		public TextView channelNumber;
		public CheckBox checkBox;
		/**
		 * Set on each bind, so the click handler knows which Channel the recycled row currently
		 * shows.
		 */
		public int channelId;

		public ChannelsViewHolder(View v) {
			super(v);

			View sortGrabber = v.findViewById(R.id.sort_grabber);
			sortGrabber.setVisibility(View.GONE);
			channelIcon = v.findViewById(R.id.channel_logo);
			channelName = v.findViewById(R.id.channel_name);
			channelNumber = v.findViewById(R.id.channel_number);
			checkBox = v.findViewById(R.id.channel_checkbox);
			checkBox.setVisibility(View.VISIBLE);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the box first, then copies its new state onto every channel in the
					// list with this id. If an id appears twice, both entries change.
					Boolean newSelection = !checkBox.isChecked();
					checkBox.setChecked(newSelection);
					for (Channel channel: allChannelsForProvider) {
						if (channel.id == channelId) {
							channel.isSelected = newSelection;
						}
					}
				}
			});
		}
	}

	private class ChannelsAdapter extends RecyclerView.Adapter<ChannelsViewHolder> {
		@Override
		public ChannelsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.list_channel_settings_row, parent, false);
			return new ChannelsViewHolder(rowView);
		}

		@Override
		public void onBindViewHolder(ChannelsViewHolder holder, int position) {
			Channel channel = allChannelsForProvider.get(position);

			// The corrected URL is written back into the Channel, so later binds of the same
			// object already load the https form.
			channel.iconUrl = ModelHelper.correctHttpToHttps(channel.iconUrl);
			Picasso.get().load(channel.iconUrl).error(R.drawable.ic_channel_default).into(holder.channelIcon);
			holder.channelName.setText(channel.name);

            String channelNumbersList = channel.getChannelNumbersAsString();
            // Hides the number when there is none, or when it reads "0", instead of showing an
            // empty or zero label.
            if(channelNumbersList.isEmpty() || channelNumbersList.equals("0")) {
				holder.channelNumber.setVisibility(View.GONE);
			} else {
				holder.channelNumber.setText(channelNumbersList);
				holder.channelNumber.setVisibility(View.VISIBLE);
			}

			// Both the checkbox and channelId must be set on every bind, because recycled holders
			// still carry the previous row's values.
			holder.checkBox.setChecked(channel.isSelected);
			holder.channelId = channel.id;
		}

		@Override
		public int getItemCount() {
			if (allChannelsForProvider == null) {
				return 0;
			}
			return allChannelsForProvider.size();
		}
	}

}
