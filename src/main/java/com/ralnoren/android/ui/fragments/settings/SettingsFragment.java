/*
 * Shows the user's current channels in an order they can change by dragging, and sends that order
 * to the user facade when the screen is left. onResume fetches the channels into usersChannels,
 * and the adapter binds rows from that list. Pressing a row's grabber calls onStartDrag, which
 * hands the holder to the ItemTouchHelper; the helper's callback then reaches onItemMove, which
 * reorders usersChannels in place. The add-channel menu action pushes SettingsAllChannelsFragment.
 */
package com.ralnoren.android.ui.fragments.settings;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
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
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.WhatsOnFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.ui.widget.recyclerview.ItemTouchHelperAdapter;
import com.ralnoren.android.ui.widget.recyclerview.OnStartDragListener;
import com.ralnoren.android.ui.widget.recyclerview.SimpleItemTouchHelperCallback;
import com.ralnoren.android.util.AnalyticsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsFragment extends AbstractBaseFragment implements OnStartDragListener {

	private RecyclerView recyclerView;
	private View loadingView;
	/**
	 * Starts as an empty list, so getItemCount and onPause work before the first response.
	 * Afterwards it is the response list itself, and drags reorder that list in place.
	 */
	private List<Channel> usersChannels = new ArrayList<>();
	private ItemTouchHelper itemTouchHelper;
	/**
	 * Read by goToExtendedSettings to choose between the provider screen and the all-channels
	 * list, and by the error handler to decide whether a 404 opens the provider screen.
	 */
	private boolean marketUsesTvProviders;

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_settings);
		if (view == null) {
			return null;
		}

		// The host must be an AppCompatActivity, or this cast throws ClassCastException.
		AppCompatActivity activity = (AppCompatActivity) this.getActivity();
		ActionBarHelper.setActionBarTitle(activity.getSupportActionBar(), R.string.settings, null);

		marketUsesTvProviders = false;
		if (marketUsesTvProviders) {
			((TextView)view.findViewById(R.id.provider_name)).setText(ApiUserFacade.getInstance().getUser().getProviderName());
			String numChannelsString = ApiUserFacade.getInstance().getUser().getProviderChannelsLabel();
			((TextView)view.findViewById(R.id.provider_channels)).setText(getResources().getString(R.string.wizard_list_row_channels, numChannelsString));
			Button changeProviderBtn = view.findViewById(R.id.change_btn);
			changeProviderBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToExtendedSettings();
				}
			});
			view.findViewById(R.id.provider_details).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.provider_details).setVisibility(View.GONE);
		}

		setHasOptionsMenu(true);

		loadingView = view.findViewById(R.id.settings_loading);

		recyclerView = view.findViewById(R.id.settings_channels_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		ChannelsAdapter adapter = new ChannelsAdapter(this);
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);

		final int marginBaseline = getResources().getDimensionPixelSize(R.dimen.margin_baseline);
		// Every row gets a bottom margin and only the first row a top margin, giving one margin
		// between rows and one at each end of the list.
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

		// The callback is given the adapter, so drag moves come back to onItemMove. The helper is
		// kept in a field because onStartDrag needs it.
		SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		return view;
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		itemTouchHelper.startDrag(viewHolder);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshData();

		AnalyticsHelper.trackScreenView(getActivity(), "Settings / Channels");
	}

	/**
	 * Once channels are loaded, the order is sent as a String array. TextUtils.join writes each
	 * channel's toString() separated by commas, and split cuts that text back apart in list order.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// nothing to save while the channel list has not been loaded (an empty order would clear the selection)
		if (usersChannels.isEmpty()) {
			return;
		}

		//save the new order
		ApiUserFacade.getInstance().updateChannelOrder(TextUtils.join(",", usersChannels).split(","));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_channel_settings, menu);

		MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		if(searchMenuItem != null) {
			searchMenuItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the add-channel item is handled here; any other item falls through to the
		// superclass.
		if (item.getItemId() != R.id.menu_add_channel) {
			return super.onOptionsItemSelected(item);
		}

		SettingsAllChannelsFragment fragment = new SettingsAllChannelsFragment();
		getOnFragmentChangeListener().pushFragment(fragment, null);
		return true;
	}

	private void refreshData() {
		loadingView.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);

		final String userProviderId = ApiUserFacade.getInstance().getUser().getProviderId();
		ApiFacade.getInstance().channel.getListOfChannelsForProvider(
				userProviderId,
				true,
				new Response.Listener<List<Channel>>() {
					@Override
					public void onResponse(List<Channel> channels) {
						if(!isAdded()) return; //the response came too late
						// The response list itself is kept, so drags reorder this list and onPause
						// sends this order.
						usersChannels = channels;

						recyclerView.scrollToPosition(0);
						recyclerView.getAdapter().notifyDataSetChanged();
						loadingView.setVisibility(View.GONE);
						recyclerView.setVisibility(View.VISIBLE);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(!isAdded()) return; //the response came too late
						// A 404 means no channel list exists for this provider. With providers
						// disabled it is shown as any other error.
						if(null != error && null != error.networkResponse && error.networkResponse.statusCode == 404
								&& marketUsesTvProviders) {
							//display provider select screen
							getOnFragmentChangeListener().pushFragment(new SettingsProviderFragment());
						} else {
							// When the 404 case does not apply, the screen shows neither the
							// spinner nor the list, only the error toast; the next resume requests
							// the channels again.
							loadingView.setVisibility(View.GONE);
							recyclerView.setVisibility(View.GONE);
							Toast.makeText(getContext(), R.string.settings_error, Toast.LENGTH_LONG).show();
						}
					}
				}
		);
	}

	/**
	 * Pushes the provider screen when the flag is set, otherwise the all-channels list with a null
	 * second argument. It is called from the change button.
	 */
	private void goToExtendedSettings() {
		if (marketUsesTvProviders) {
			getOnFragmentChangeListener().pushFragment(new SettingsProviderFragment());
		} else {
			SettingsAllChannelsFragment fragment = new SettingsAllChannelsFragment();
			getOnFragmentChangeListener().pushFragment(fragment, null);
		}
	}

	private class ChannelsViewHolder extends RecyclerView.ViewHolder {
		View dragHandle;
		ImageView channelIcon;
		TextView channelName;
		TextView channelNumber;

		ChannelsViewHolder(View v) {
			super(v);

			channelIcon = v.findViewById(R.id.channel_logo);
			channelName = v.findViewById(R.id.channel_name);
			channelNumber = v.findViewById(R.id.channel_number);
			dragHandle = v.findViewById(R.id.sort_grabber);
		}
	}

	private class ChannelsAdapter extends RecyclerView.Adapter<ChannelsViewHolder> implements ItemTouchHelperAdapter{

		private final OnStartDragListener dragStartListener;
		ChannelsAdapter(OnStartDragListener dragStartListener) {
			this.dragStartListener = dragStartListener;
		}

		@Override
		public ChannelsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.list_channel_settings_row, parent, false);
			return new ChannelsViewHolder(rowView);
		}

		@Override
		public void onBindViewHolder(final ChannelsViewHolder holder, int position) {
			Channel channel = usersChannels.get(position);

			channel.iconUrl = ModelHelper.correctHttpToHttps(channel.iconUrl);
			Picasso.get().load(channel.iconUrl).error(R.drawable.ic_channel_default).into(holder.channelIcon);
			holder.channelName.setText(channel.name);

            String channelNumbersList = channel.getChannelNumbersAsString();
            // A row shows no number when the channel has none or when the number reads "0".
            if(channelNumbersList.isEmpty() || channelNumbersList.equals("0")) {
				holder.channelNumber.setVisibility(View.GONE);
			} else {
				holder.channelNumber.setText(channelNumbersList);
				holder.channelNumber.setVisibility(View.VISIBLE);
			}

			// start dragging as soon as the grabber is touched
			holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only ACTION_DOWN starts the drag. Returning false leaves the event
					// unconsumed, so the view still handles the rest of the gesture.
					if (MotionEventCompat.getActionMasked(event) ==
							MotionEvent.ACTION_DOWN) {
						dragStartListener.onStartDrag(holder);
					}
					return false;
				}
			});
		}

		@Override
		public int getItemCount() {
			return usersChannels.size();
		}

		@Override
		public boolean onItemMove(int fromPosition, int toPosition) {
			// Adjacent swaps shift every row in between by one place, which is the same as
			// removing the item and inserting it at toPosition. Example: moving from 1 to 4 swaps
			// (1,2), (2,3) and (3,4). The item from 1 ends at 4, and the items from 2, 3 and 4
			// move up to 1, 2 and 3.
			if (fromPosition < toPosition) {
				for (int i = fromPosition; i < toPosition; i++) {
					Collections.swap(usersChannels, i, i + 1);
				}
			} else {
				for (int i = fromPosition; i > toPosition; i--) {
					Collections.swap(usersChannels, i, i - 1);
				}
			}
			// notifyItemMoved lets RecyclerView animate this single move without rebinding every
			// row. Every move also sets the static flag on WhatsOnFragment and returns true.
			notifyItemMoved(fromPosition, toPosition);
			WhatsOnFragment.forceScrollToTop = true;
			return true;
		}

		@Override
		public void onItemDismiss(int position) {

		}
	}

}
