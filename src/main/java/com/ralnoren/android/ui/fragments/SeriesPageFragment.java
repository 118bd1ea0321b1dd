/*
 * Shows one series as a list: a header image with the title, a row of follow, rerun and reminder
 * controls, then the series' broadcasts grouped under day headings. refreshData sends two separate
 * requests, series info and series broadcasts, and each callback stores its result in a shared
 * field and calls updateUI. updateUI rebuilds the adapter rows once series info is present and
 * shows the error view otherwise. The adapter draws each row by its RowType from the same fields,
 * and tapping a broadcast opens a program page over the whole filtered broadcast list.
 */
package com.ralnoren.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.SeriesBroadcastsModel;
import com.ralnoren.android.api.model.broadcast.SeriesBroadcastsModel.Broadcast;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.model.broadcast.program.ProgramMedia;
import com.ralnoren.android.api.model.broadcast.program.ProgramMedia.MediaType;
import com.ralnoren.android.api.model.series.SeriesModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.SeriesPageFragment.SeriesRowData.RowType;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.ui.util.ProgramHelper;
import com.ralnoren.android.ui.widget.LoadingImageView;
import com.ralnoren.android.ui.widget.SeriesRow;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

/**
 * Series screen.
 */
public class SeriesPageFragment extends AbstractListViewFragment<ListView, SeriesPageFragment.SeriesDataAdapter> {

	/**
	 * Bundle key under which the series id is read in initWithBundle and written in
	 * onSaveInstanceState.
	 */
	public static final String SERIES_ID = "series_id";
	
	/**
	 * Used by both requests, by isSame and by the follow calls; stays 0 if no bundle carrying
	 * SERIES_ID was ever given.
	 */
	protected long seriesId;

	/**
	 * Series info from the last response; set to null on error, and while it is null updateUI
	 * shows the error view instead of the list.
	 */
	protected SeriesModel model;
	
	/**
	 * Broadcasts from the last response; when null the list holds only the image and buttons rows.
	 */
	protected SeriesBroadcastsModel programs;
	
	/**
	 * A null bundle leaves seriesId as it was, so an id set before the view is created survives a
	 * first creation with no saved state.
	 */
	public void initWithBundle(Bundle bundle) {
		if (bundle != null) {
			seriesId = bundle.getLong(SERIES_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_series);

		// Restores the id after recreation; on first creation savedInstanceState is null and the
		// earlier id is kept.
		initWithBundle(savedInstanceState);
		
		// data adapter first
		setDataAdapter(new SeriesDataAdapter(getActivity()));
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only broadcast rows open a program page; taps on the image, buttons and section
				// rows do nothing.
				SeriesRowData rowData = (SeriesRowData) parent.getItemAtPosition(position);

				if (rowData != null && rowData.type == RowType.BROADCAST_ROW) {
					// convert the SeriesBroadcasts to ProgramModels
					ArrayList<ProgramModel> convertedPrograms = new ArrayList<ProgramModel>();

					// The whole filtered list is converted so the program page can move between
					// all broadcasts. The tapped one is found by reference, so if no instance
					// matches the row's Broadcast, convertedIndex stays 0 and the first program
					// opens.
					ArrayList<Broadcast> broadcastsList = programs.getFiltered();
					int convertedIndex = 0;
					
					for (int i = 0; i < broadcastsList.size(); i++) {
						Broadcast p = broadcastsList.get(i);
						
						// check which is the clicked one
						if (p == ((SeriesBroadcastRowData) rowData).program) {
							convertedIndex = i;
						}
						
						// Each broadcast becomes a ProgramModel with one channel, built from the
						// broadcast's channel id and name.
						ProgramModel programModel = new ProgramModel();
						
						// convert to ProgramModel
						programModel.programId = p.programId;
						programModel.programTitle = p.programTitle;
						programModel.programType = p.programType;	
						programModel.programStart = p.programStart;
						programModel.programEnd = p.programEnd;
						
						ProgramChannel programChannel = new ProgramChannel();
						programChannel.channelId = p.channelId;
						programChannel.channelName = p.channelName;
						programModel.channels.add(programChannel);
						
						programModel.programIsLive = p.programIsLive;
						programModel.programIsNew = p.programIsNew;
						
						convertedPrograms.add(programModel);
					}
					
					ProgramPageFragment pageFragment = new ProgramPageFragment();
					Bundle bundle = new Bundle();
					// For example, tapping the third broadcast passes index 2 together with the
					// full converted list.
					bundle.putInt(ProgramPageFragment.PROGRAM_CURRENT_INDEX, convertedIndex);
					bundle.putSerializable(ProgramPageFragment.PROGRAM_PROGRAMS, convertedPrograms);
					pageFragment.initWithBundle(bundle);

					getOnFragmentChangeListener().pushFragment(pageFragment, null, true);
				}
			}
		});
		
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		
		return rootView;
	}

	@Override
	public void onResume() {
		// Data is requested again every time the fragment resumes, not only on creation.
		super.onResume();

		// refresh data
		refreshData();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by initWithBundle in onCreateView when the fragment is recreated.
		outState.putLong(SERIES_ID, seriesId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment, menu);
		
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		if (searchItem != null) {
			// The search item is shown only if the inflated menu contains it.
			searchItem.setVisible(true);
		}
		
		MenuItem profileItem = menu.findItem(R.id.menu_profile);
		// The profile item toggles the right navigation drawer and returns true to consume the
		// click.
		profileItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				getOnFragmentChangeListener().toggleRightNavigationDrawer();
				return true;
			}
		});
	}
	
	/**
	 * Pending series and broadcast requests are cancelled before new ones are sent. The two
	 * responses may arrive in either order, and each calls updateUI, so the list can be rebuilt
	 * twice per refresh.
	 */
	@Override
	protected void refreshData() {
		// cancel all current requests first
		ApiFacade.getInstance().series.cancelAll();
		
		// then send the request
		ApiFacade.getInstance().series.getSeriesInfo(seriesId, new Listener<SeriesModel>() {
			@Override
			public void onResponse(SeriesModel response) {
				// set the data
				model = response;
				
				// Only the series request sets didTryToDownload; the broadcasts request leaves it
				// alone.
				didTryToDownload = true;
				
				// Screen name combines the series title and id, for example "Series / Title (42)".
				AnalyticsHelper.trackScreenView(getActivity(), String.format("Series / %s (%s)", response.seriesTitle, seriesId));
				
				// update the UI
				updateUI();
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// nullify the data
				model = null;				
				// A failed series request still counts as an attempt, so updateUI can show the
				// error view.
				didTryToDownload = true;
				
				// update the UI
				updateUI();
			}
		});
		
		// then cancel all current requests first
		ApiFacade.getInstance().broadcast.cancelAll();
		
		// then send the request
		ApiFacade.getInstance().broadcast.getSeriesBroadcasts(seriesId, new Listener<SeriesBroadcastsModel>() {
			// If the broadcasts arrive before the series info, model is still null, so updateUI
			// shows the error view until the series response comes in.
			@Override
			public void onResponse(SeriesBroadcastsModel response) {
				// set the data
				programs = response;
								
				// update the UI
				updateUI();
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// nullify the data
				programs = null;				
				
				// update the UI
				updateUI();
			}
		});
	}
	
	@Override
	protected void updateUI() {
		if (shouldUpdateUI()) {
			// update view based on whether we are visible or not
			if (model != null) {
				// Rows are rebuilt from scratch each time; updateUI never adds a DESCRIPTION row.
				dataAdapter.clear();
				
				// add image
				dataAdapter.add(new SeriesRowData(RowType.IMAGE));
				
				// show buttons
				dataAdapter.add(new SeriesRowData(RowType.BUTTONS));
				
				// add broadcasts
				if (programs != null) {					
					// A section heading is added whenever a broadcast's formatted day differs from
					// the previous one. For example, days A, A, B give heading A, two rows,
					// heading B, one row. A day that appears again after another day gets a second
					// heading.
					String lastTitle = null;

					for (Broadcast p : programs.getFiltered()) {
						// check for the title
						String title = TimeHelper.formatDayFromToday(TimeHelper.getDayOfTimeInMs(p.programStart));
						if (lastTitle == null || !lastTitle.equals(title)) {
							// add title
							dataAdapter.add(new SeriesSectionRowData(title));
							
							// set last title
							lastTitle = title;
						}
						
						// add program
						dataAdapter.add(new SeriesBroadcastRowData(p));
					}
				}

				// notify
				dataAdapter.notifyDataSetChanged();

				// show the content view
				showContentView();
			}
			else {
				// Shown whenever series info is missing, even if broadcasts were loaded.
				showErrorView();
			}
		}
	}

	@Override
	public boolean isSame(AbstractBaseFragment fragment) {
		// Two pages also count as the same when both are series pages with equal series ids.
		if (super.isSame(fragment)) {
			return true;
		}

		return (fragment instanceof SeriesPageFragment && ((SeriesPageFragment) fragment).seriesId == seriesId);
	}

	/**
	 * One entry per list row; the type chooses the layout in getView and the adapter's view type.
	 */
	public static class SeriesRowData {		
		/**
		 * The ordinal is used as the adapter view type, and getViewTypeCount returns the number of
		 * constants, so adding a constant keeps the two in step.
		 */
		public enum RowType {
			IMAGE,
			BUTTONS,
			DESCRIPTION,
			BROADCAST_SECTION,
			BROADCAST_ROW
		};
		
		// the type
		public SeriesRowData.RowType type;
		
		// constructor
		public SeriesRowData(SeriesRowData.RowType type) {
			this.type = type;
		}
	}
	
	/**
	 * Day heading row carrying the formatted day text.
	 */
	public static class SeriesSectionRowData extends SeriesRowData {		
		public String text;

		public SeriesSectionRowData(String text) {
			super(RowType.BROADCAST_SECTION);
			
			this.text = text;
		}
	}
	
	/**
	 * Broadcast row holding the Broadcast instance that the click handler matches by reference.
	 */
	public static class SeriesBroadcastRowData extends SeriesRowData {		
		public Broadcast program;

		public SeriesBroadcastRowData(Broadcast program) {
			super(RowType.BROADCAST_ROW);
			
			this.program = program;
		}
	}

	/**
	 * Inner, not static, because it reads the fragment's model, seriesId, resources and activity.
	 */
	public class SeriesDataAdapter extends ArrayAdapter<SeriesRowData> {
		// create a layout inflater
		private LayoutInflater layoutInflater;

		// get an offset
		private int marginBaseline;

		public SeriesDataAdapter(Context context) {
			// The layout id given to super is not used for drawing, since getView inflates its own
			// layout for each row type.
			super(context, R.layout.series_title);

			// setup layout inflater
			layoutInflater = getActivity().getLayoutInflater();

			// setup margin baseline
			marginBaseline = getResources().getDimensionPixelSize(R.dimen.margin_baseline);
		}

		@Override
		public int getViewTypeCount() {
			// Five view types, so recycled views are only reused for rows of the same type.
			return SeriesRowData.RowType.values().length;
		}

		@Override
		public int getItemViewType(int position) {
			SeriesRowData item = this.getItem(position);
			// A null item is reported as type 0, the IMAGE ordinal.
			return (item != null) ? item.type.ordinal() : 0;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// get the item
			SeriesRowData item = getItem(position);

			// check if we have it
			if (item != null) {
				// is this an image?
				if (item.type == RowType.IMAGE) {
					// inflate an image
					if (convertView == null) {
						convertView = layoutInflater.inflate(R.layout.series_title, parent, false);
					}

					// get the image
					LoadingImageView imageView = (LoadingImageView) convertView.findViewById(R.id.series_image);
					// get the title
					TextView titleView = (TextView) convertView.findViewById(R.id.series_title);

					// resize image
					int screenWidthInPixels = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
					// Height is 16:9 of the shorter screen side, using integer division. For
					// example, with 1080 pixels, 1080 / 16 = 67 and 67 * 9 = 603 rather than
					// 607.5.
					imageView.getLayoutParams().height = (screenWidthInPixels / 16) * 9;
					
					// start loading animation
					imageView.startLoadingAnimation();
					
					// if theres a model
					if (model != null) {
						ProgramMedia backgroundMedia = model.mediaWithType(MediaType.FANART); 
						
						// does program have an image to show? if yes, return that
						if (backgroundMedia != null) {
							// The tag records what was last loaded into this view, 1 for the
							// fanart image and 2 for the default format image, so a recycled view
							// is not loaded again with the same kind of image.
							if (imageView.getTag() == null || (Integer) imageView.getTag() != 1) {
								// calculate sizes
								int imageWidth = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
								int imageHeight = (imageWidth / 16) * 9;
								
								// set the tag
								imageView.setTag(1);
								
								ProgramHelper.setProgramImage(backgroundMedia.mediaUrl, imageView, imageWidth, imageHeight, getActivity().getApplicationContext());
							}
						}
						else if (imageView.getTag() == null || (Integer) imageView.getTag() != 2) {
							// set tag to default
							imageView.setTag(2);
							
							// set scale type
							imageView.setScaleType(ScaleType.CENTER_CROP);
	
							// get program format image
							imageView.setImageDrawable(ProgramHelper.createProgramFormatImage(getResources(), model.seriesType));
							
							// finally, fade in image
							imageView.fadeInImage();
						}
						
						// set the title
						if (model.seriesTitle != null) {
							titleView.setText(model.seriesTitle);
						}
						else {
							titleView.setText("");
						}
					}
					else {
						// set empty text to the title
						titleView.setText("");
					}	
				}
				else if (item.type == RowType.BUTTONS) {					
					// inflate a buttons row
					if (convertView == null) {
						convertView = layoutInflater.inflate(R.layout.series_buttons, parent, false);
					}

					// get buttons layout
					final ToggleButton followButton = (ToggleButton) convertView.findViewById(R.id.follow_button);
					final CheckBox rerunCheckbox = (CheckBox) convertView.findViewById(R.id.rerun_checkbox);
					final CheckBox automaticRemindersCheckbox = (CheckBox) convertView.findViewById(R.id.automatic_reminders_checkbox);
					
					// Final so the click listeners below can capture them.
					final boolean isFollowed, rerunOn, automaticRemindersOn;
					
					// setup with mode
					FollowMode followMode = ApiUserFacade.getInstance().user.getFollowModeForSeries(seriesId);
					
					// based on mode, enabled buttons
					isFollowed = followMode != FollowMode.NOT_FOLLOWED;
					// ALL_ON means reruns and reminders, ALL_OFF reruns only, NEW_ON reminders
					// only, and NEW_OFF neither while still followed; NOT_FOLLOWED leaves both
					// boxes unchecked and disabled.
					rerunOn = (followMode == FollowMode.ALL_ON || followMode == FollowMode.ALL_OFF);
					automaticRemindersOn = (followMode == FollowMode.ALL_ON || followMode == FollowMode.NEW_ON);
					
					// set follow button
					followButton.setChecked(isFollowed);
					followButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// follow series
							if (followButton.isChecked()) {
								// A new follow starts in NEW_OFF, with no reruns and no reminders,
								// so both boxes are cleared to match and then enabled.
								followSeries(FollowMode.NEW_OFF);

								// unselect other buttons
								rerunCheckbox.setChecked(false);
								automaticRemindersCheckbox.setChecked(false);

								// enable them
								rerunCheckbox.setEnabled(true);
								automaticRemindersCheckbox.setEnabled(true);
							}
							else {
								// Unfollowing disables both boxes and clears them, so they match
								// NOT_FOLLOWED.
								unfollowSeries();

								// disable other buttons
								rerunCheckbox.setEnabled(false);
								automaticRemindersCheckbox.setEnabled(false);

								// set both to false
								rerunCheckbox.setChecked(false);
								automaticRemindersCheckbox.setChecked(false);
							}
						}
					});
					
					// set rerun checkbox
					rerunCheckbox.setEnabled(isFollowed);
					rerunCheckbox.setChecked(rerunOn);
					// Each click saves the mode derived from the current state of both checkboxes,
					// not only the one clicked.
					rerunCheckbox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// check if enabled
							if (rerunCheckbox.isEnabled()) {
								// save with mode
								followSeries(FollowMode.fromRerunAndAutomaticReminders(rerunCheckbox.isChecked(), automaticRemindersCheckbox.isChecked()));
							}
						}
					});
					
					// set reminders
					automaticRemindersCheckbox.setEnabled(isFollowed);
					automaticRemindersCheckbox.setChecked(automaticRemindersOn);
					automaticRemindersCheckbox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// check if enabled
							if (automaticRemindersCheckbox.isEnabled()) {
								// save with mode
								followSeries(FollowMode.fromRerunAndAutomaticReminders(rerunCheckbox.isChecked(), automaticRemindersCheckbox.isChecked()));
							}
						}
					});
				}
				else if (item.type == RowType.DESCRIPTION) {
					// inflate a description row
					if (convertView == null) {
						convertView = layoutInflater.inflate(R.layout.series_description, parent, false);
					}
					
					// set description
					TextView descriptionView = (TextView) convertView.findViewById(R.id.series_description);
					// Reads model without a null check; updateUI never adds this row type.
					descriptionView.setText(model.seriesDescription);
				}
				else if (item.type == RowType.BROADCAST_SECTION) {
					// data of section row
					SeriesSectionRowData sectionRowData = (SeriesSectionRowData) item;

					// inflate a broadcast section row
					if (convertView == null) {
						convertView = layoutInflater.inflate(R.layout.series_broadcast_section, parent, false);
					}
					
					// set text
					TextView titleView = (TextView) convertView.findViewById(R.id.header);
					titleView.setText(sectionRowData.text);
				}
				else if (item.type == RowType.BROADCAST_ROW) {
					// data of broadcast row
					SeriesBroadcastRowData broadcastRowData = (SeriesBroadcastRowData) item;
					
					// inflate a broadcast row
					if (convertView == null) {
						convertView = layoutInflater.inflate(R.layout.series_broadcast_row, parent, false);
					}			
					
					// get layout
					SeriesRow seriesRow = (SeriesRow) convertView.findViewById(R.id.series_row);
					// Passing the current time lets the row show the broadcast relative to now.
					seriesRow.setBroadcast(broadcastRowData.program, System.currentTimeMillis());	
					seriesRow.invalidate();
				}
			}

			// last item has margin at the bottom, others have 0
			if (position == getCount() - 1) {
				convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), marginBaseline);
			}
			else {
				convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), 0);
			}

			return convertView;
		}
		
		/**
		 * Saves the series as followed with the given mode through the user facade.
		 */
		private void followSeries(FollowMode followMode) {
			ApiUserFacade.getInstance().user.addSeriesToFollowed(seriesId, followMode);
		}
		
		/**
		 * Removes the series from the followed series through the user facade.
		 */
		private void unfollowSeries() {
			ApiUserFacade.getInstance().user.removeSeriesFromFollowed(seriesId);
		}
	}
}
