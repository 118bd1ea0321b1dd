/*
 * Shows the detail page for one broadcast program: its title, episode data, description, cast,
 * directors, ratings, channels, image and a live progress bar. The fragment receives a requested
 * program, and on resume it fetches the full program info and the program's broadcasts in
 * parallel. Each reply merges into the shared `program` field and redraws the page through
 * `updateUI`, which in turn sets the reminder, follow and progress views. Buttons on the page
 * change reminders and series follow modes through the user facade and the notifications helper. A
 * timer started in `refreshData` and cancelled in `onPause` updates the progress bar and end text
 * once a minute.
 */
package com.ralnoren.android.ui.fragments.program;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.model.broadcast.program.ProgramMedia;
import com.ralnoren.android.api.model.broadcast.program.ProgramPerson;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.SeriesPageFragment;
import com.ralnoren.android.ui.util.ProgramHelper;
import com.ralnoren.android.ui.util.ShareHelper;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.ui.widget.LoadingImageView;
import com.ralnoren.android.ui.widget.TopAlignSuperscriptSpan;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The `program` field starts null and is filled by the network replies. Every UI method checks
 * `shouldUpdateUI` first, so nothing is drawn until the program exists and the fragment is
 * attached.
 */
public class ProgramFragment extends AbstractBaseFragment {

	/**
	 * Duration in milliseconds used when the recurring-reminder options are expanded.
	 */
	private static final int EXPAND_ANIMATION_DURATION = 150;

	/**
	 * Receives the merged program each time the program-info reply arrives, before the page is
	 * redrawn.
	 */
	public interface ProgramUpdateListener {
		public void programPageUpdated(ProgramModel updatedProgram);
	}

	private View fragmentView;
	/**
	 * `requestedProgram` is the possibly partial model passed in. `program` is the model built
	 * from the replies, and it falls back to the requested model's fields where the replies leave
	 * them empty.
	 */
	private ProgramModel program, requestedProgram;
	/**
	 * Horizontal offset, in pixels, at which the progress bar currently sits. The next reveal
	 * animation starts from here, so the bar moves on from its last place instead of jumping.
	 */
	private int progressStartPoint;
	private View recurringReminderArea;
	private Switch recurringReminderSwitch;
	private View recurringReminderOptions;
	private RadioButton remindersAll;
	private RadioButton remindersNew;
	private ImageButton seriesButton;
	private ToggleButton followButton;
	/**
	 * Whether this broadcast has a reminder, from either the user's server-side list or a local
	 * notification. It selects between removing the reminder and showing the reminder dialog.
	 */
	private boolean programHasAlert;
	private int screenWidth;
	private ImageButton reminderButton;
	private LoadingImageView programImage;

	/**
	 * Runs the once-a-minute progress refresh. It is recreated on each `refreshData` and cancelled
	 * and cleared in `onPause`.
	 */
	private Timer liveUiTaskTimer;

	public ProgramUpdateListener programUpdateListener;

	/**
	 * The program is stored in the arguments so `onCreate` can read it back after the fragment is
	 * recreated. It is also set on the field directly.
	 */
	public static ProgramFragment newInstance(ProgramModel program) {
		ProgramFragment page = new ProgramFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("program_request", program);
		page.setArguments(arguments);
		page.requestedProgram = program;
		return page;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources resources = getResources();

		// The screen width is read only while it is still unset, so the first value is kept for
		// the fragment's lifetime.
		if (screenWidth <= 0) {
			screenWidth = resources.getDisplayMetrics().widthPixels;
		}
		// A negative full width places the bar completely off screen to the left, which is the
		// state before any progress is shown.
		progressStartPoint = screenWidth * -1;

		Bundle bundle = getArguments();
		// Overwrites the value set in `newInstance` with the one from the arguments, which is the
		// only source that survives recreation.
		requestedProgram = (ProgramModel) bundle.getSerializable("program_request");

		// A missing program or id is only logged here. `refreshData` later reads
		// `requestedProgram.programId`, so a null `requestedProgram` still reaches that code.
		if (requestedProgram == null || requestedProgram.programId == null) {
			Logger.e("ProgramFragment :: onCreate :: ", new NullPointerException("requestedProgram or programId should not be null!"));
		} else {
			Logger.i("ProgramFragment :: onCreate :: " + requestedProgram.programId);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment has no view, so none of the view fields are set.
		if (container == null) {
			return null;
		}

		fragmentView = inflater.inflate(R.layout.fragment_program, container, false);
		// A new view has its progress bar hidden again, so the reveal starts from off screen.
		progressStartPoint = screenWidth * -1;

		programImage = fragmentView.findViewById(R.id.program_image);

		View remindersText = fragmentView.findViewById(R.id.program_reminders_text);
		recurringReminderArea = fragmentView.findViewById(R.id.program_reminders_area);
		recurringReminderOptions = fragmentView.findViewById(R.id.program_reminders_options);
		recurringReminderSwitch = fragmentView.findViewById(R.id.program_reminders_switch);
		remindersAll = fragmentView.findViewById(R.id.program_reminders_all);
		remindersNew = fragmentView.findViewById(R.id.program_reminders_new);
		// The recurring-reminder area stays hidden until `updateUI` finds a followable series and
		// no ratings.
		recurringReminderArea.setVisibility(View.GONE);

		// Tapping the label flips the switch in code and then runs the same follow logic as
		// tapping the switch itself. Turning it on follows the series as NEW_ON, checks the follow
		// button, selects "new" and expands the options; turning it off sets ALL_OFF and collapses
		// them.
		remindersText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				recurringReminderSwitch.setChecked(!recurringReminderSwitch.isChecked());
				if (recurringReminderSwitch.isChecked()) {
					ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.NEW_ON);
					followButton.setChecked(true);
                    remindersNew.setChecked(true);
                    remindersAll.setChecked(false);
                    UiHelper.expand(recurringReminderOptions, EXPAND_ANIMATION_DURATION);
				} else {
					ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.ALL_OFF);
					UiHelper.collapse(recurringReminderOptions);
				}
			}
		});

		// A click listener runs after the switch has already toggled, so `isChecked` here is the
		// new state the user chose.
		recurringReminderSwitch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (recurringReminderSwitch.isChecked()) {
					ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.NEW_ON);
					followButton.setChecked(true);
                    remindersNew.setChecked(true);
                    remindersAll.setChecked(false);
                    UiHelper.expand(recurringReminderOptions, EXPAND_ANIMATION_DURATION);
				} else {
					ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.ALL_OFF);
					UiHelper.collapse(recurringReminderOptions);
				}
			}
		});

		ImageButton shareButton = fragmentView.findViewById(R.id.program_btn_share);
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (program != null) {
					ShareHelper.share(getActivity(), program);
				}
			}
		});

		reminderButton = fragmentView.findViewById(R.id.program_btn_reminder);
		Resources resources = getResources();
		// Shares the button between adding and removing: `toggleReminderDialog` removes an
		// existing reminder or offers the dialog to add one.
		reminderButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (program != null) {
					toggleReminderDialog();
				}
			}
		});

		followButton = fragmentView.findViewById(R.id.program_btn_follow);

		// The follow button's checked state has already flipped when this runs. Checking follows
		// the series as NEW_OFF, which means followed without reminders. Unchecking removes the
		// series and turns off the recurring switch and options.
		followButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                if (followButton.isChecked()) {
                    ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.NEW_OFF);
                } else {
                    ApiUserFacade.getInstance().user.removeSeriesFromFollowed(program.programSeriesId);
                    // After unfollowing, the reminder icon is recalculated from local
                    // notifications only. This keeps a single-broadcast reminder visible while the
                    // series reminders are gone.
                    if (NotificationsHelper.broadcastHasAlert(getActivity().getApplicationContext(),
                            program.programId, program.programStart)) {
                        reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark_active));
                    } else {
                        reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark));
                    }

                    recurringReminderSwitch.setChecked(false);
					UiHelper.collapse(recurringReminderOptions);
				}
			}
		});

		// Only the radio button that became checked sends its mode, so switching between "new" and
		// "all" makes one update per tap.
		remindersNew.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (remindersNew.isChecked()) {
					ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.NEW_ON);
				}
			}
		});

		remindersAll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (remindersAll.isChecked()) {
					ApiUserFacade.getInstance().user.addSeriesToFollowed(program.programSeriesId, FollowMode.ALL_ON);
				}
			}
		});

		seriesButton = fragmentView.findViewById(R.id.program_btn_series);
		// Opens the series page for this program's series id on top of the current fragment.
		seriesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SeriesPageFragment page = new SeriesPageFragment();
				Bundle bundle = new Bundle();
				bundle.putLong(SeriesPageFragment.SERIES_ID, program.programSeriesId);
				page.initWithBundle(bundle);
				getOnFragmentChangeListener().pushFragment(page, null, true);
			}
		});

		// Restores the active reminder icon when the view is rebuilt while the fragment already
		// knows of an alert.
		if (programHasAlert) {
			reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark_active));
		}

		// The image height is a 16:9 frame of the shorter screen side, using integer division. For
		// a 1080 px side, 1080 / 16 = 67 and 67 × 9 = 603 px, slightly under the exact 607.5.
		int iWidth = Math.min(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);
		int iHeight = (iWidth / 16) * 9;

		programImage.getLayoutParams().height = iHeight;
		programImage.startLoadingAnimation();

		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Returns early so no data is fetched or timer started while the fragment is detached.
		if (!isAdded()) {
			return;
		}

		refreshData();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the minute timer so its task no longer posts UI updates while the fragment is
		// paused. The field is then cleared for `refreshData` to recreate it.
		if (liveUiTaskTimer != null) {
			liveUiTaskTimer.cancel();
		}
		liveUiTaskTimer = null;
	}

	/**
	 * Loads the program once: when `program` is still null it starts two requests. If it is
	 * already loaded, the page is only redrawn. Both branches then restart the minute timer.
	 */
	protected void refreshData() {

		if (program == null) {

			// Cancels program requests still pending, such as those from an earlier resume, before
			// new ones are issued.
			ApiFacade.getInstance().program.cancelAll();
			if (requestedProgram.programId != null) {
				// Program-info reply. The broadcasts reply may already have created `program`, in
				// which case this reply's data is added into it rather than replacing it.
				ApiFacade.getInstance().program.getProgramInfo(requestedProgram, new Listener<ProgramModel>() {
					public void onResponse(ProgramModel response) {

						if (!isAdded()) {
							return;
						}

						if (program == null) {
							program = response;
						} else {
							program.addDataFromProgramModel(response);
						}

						// Each following check fills a field the reply left empty or zero from the
						// requested model. For example, a reply with `programStart` 0 takes the
						// start time passed in by the caller.
						if (program.channels.size() == 0) {
							program.channels.addAll(requestedProgram.channels);
						}

						if (program.programTitle == null || program.programTitle.length() == 0) {
							program.programTitle = requestedProgram.programTitle;
						}

						if (program.programStart == 0) {
							program.programStart = requestedProgram.programStart;
						}

						if (program.programEnd == 0) {
							program.programEnd = requestedProgram.programEnd;
						}

						if (program.programDuration == 0) {
							program.programDuration = requestedProgram.programDuration;
						}

						if (!program.programIsLive) {
							program.programIsLive = requestedProgram.programIsLive;
						}

						if (!program.programIsNew) {
							program.programIsNew = requestedProgram.programIsNew;
						}

						if (program.programType == 0) {
							program.programType = requestedProgram.programType;
						}

						// Channel name and number overrides always come from the requested model,
						// whatever the reply contains.
						program.channelNameOverride = requestedProgram.channelNameOverride;
						program.channelNumberOverride = requestedProgram.channelNumberOverride;

						if (programUpdateListener != null) {
							programUpdateListener.programPageUpdated(program);
						}

						updateUI();
					}
				}, new ErrorListener() {
					public void onErrorResponse(VolleyError error) {

					}
				});

				// Broadcasts reply. It can arrive before or after the program-info reply, so it
				// creates an empty model when none exists yet.
				ApiFacade.getInstance().broadcast.getProgramBroadcasts(requestedProgram.programId, new Listener<ArrayList<ProgramModel>>() {
					public void onResponse(ArrayList<ProgramModel> response) {

						if (!isAdded()) {
							return;
						}

						if (getActivity() != null && response != null && response.size() > 0) {

							if (program == null) {
								program = new ProgramModel();
							}

							ArrayList<ProgramChannel> validChannels = new ArrayList<ProgramChannel>();
							// Only the broadcast whose start equals the requested start is used.
							// From it, only channels in the user's channel selection are kept, and
							// its end and duration fill those fields when still zero.
							for (ProgramModel broadcast : response) {

								if (broadcast.programStart == requestedProgram.programStart) {
									for (ProgramChannel channel : broadcast.channels) {
										if (ApiUserFacade.getInstance().getUser().getChannelSelection().contains(channel.channelId)) {
											validChannels.add(channel);
										}
									}

									if (program.programEnd == 0) {
										program.programEnd = broadcast.programEnd;
									}
									if (program.programDuration == 0) {
										program.programDuration = broadcast.programDuration;
									}
								}
							}

							// The filtered list replaces any channels from the info reply. If the
							// filter leaves nothing, the requested model's channels are used
							// instead.
							program.channels = validChannels;
							if (program.channels.size() == 0) {
								program.channels.addAll(requestedProgram.channels);
							}

							// Drawn again: the program-info reply may have drawn the page before these
							// channels were merged in.
							updateUI();
						}
					}
				}, new ErrorListener() {
					public void onErrorResponse(VolleyError error) {

					}
				});

			} else {
				// Without an id there is nothing to fetch, so the requested model is shown as it
				// is.
				program = requestedProgram;
				updateUI();
			}
		} else {
			updateUI();
		}

		// The handler is created on the thread calling `refreshData`, so the timer thread's posts
		// run the progress update on that thread.
		final Handler liveUiHandler = new Handler();
		// Refreshes the progress once a minute, starting at the next full minute.
		if (liveUiTaskTimer != null) {
			liveUiTaskTimer.cancel();
		}

		// Rounds the current time down to a whole `MIN_IN_MS` and adds one more. For example,
		// 90,500 ms becomes 60,000 + 60,000 = 120,000 ms when `MIN_IN_MS` is 60,000.
		long setTimerTime = (System.currentTimeMillis() / TimeHelper.MIN_IN_MS) * TimeHelper.MIN_IN_MS;
		setTimerTime += TimeHelper.MIN_IN_MS;
		liveUiTaskTimer = new Timer();
		liveUiTaskTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				liveUiHandler.post(new Runnable() {
					public void run() {
						recalculateEndAndProgress(0);
					}
				});
			}
		}, new Date(setTimerTime), DateUtils.MINUTE_IN_MILLIS);
	}

	/**
	 * Builds a notification item from the program and its first channel, then either removes the
	 * existing reminder or shows the dialog to add one. The alert flag and icon are updated to
	 * match.
	 */
	private void toggleReminderDialog() {

		if (program == null) {
			Logger.w("Clicked reminder button for program that was not loaded yet...");
			return;
		}

		final NotificationItem programToBeRemindedAbout = new NotificationItem();
		programToBeRemindedAbout.programId = program.programId;
		programToBeRemindedAbout.title = program.programTitle;
		programToBeRemindedAbout.type = program.programType;

		if (program.channels.size() > 0) {
			ProgramChannel programChannel = program.channels.get(0);
			programToBeRemindedAbout.channel = programChannel.channelName;

			// add all channel numbers or "" if none at all
			String channelNumbers = TextUtils.join(", ", programChannel.channelNumbers);

			// With numbers 5 and 12 the channel label becomes "Name (5, 12)". With no numbers the
			// join is empty and the label stays the bare name.
			if (!channelNumbers.equals("")) {
				programToBeRemindedAbout.channel = String.format("%s (%s)", programToBeRemindedAbout.channel, channelNumbers);
			}

			programToBeRemindedAbout.channelId = programChannel.channelId;
			// Falls back to the channel id when the channel has no separate icon id.
			if (programChannel.channelIconId != null) {
				programToBeRemindedAbout.channelIconId = programChannel.channelIconId;
			} else {
				programToBeRemindedAbout.channelIconId = programChannel.channelId;
			}
		}

		programToBeRemindedAbout.timeOfProgramStart = program.programStart;
		programToBeRemindedAbout.timeOfProgramEnd = program.programEnd;
		programToBeRemindedAbout.minutesToNotifyBeforeStart = 5;

		// Removal clears both the local notifications and the server watchlist entry, which is
		// keyed by the program id and its start time in seconds.
		if (programHasAlert) {
			NotificationsHelper.removeNotifications(getActivity().getApplicationContext(), programToBeRemindedAbout);
			ApiUserFacade.getInstance().user.removeFromWatchlist(programToBeRemindedAbout.programId, (programToBeRemindedAbout.timeOfProgramStart / 1000));
			reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark));
			programHasAlert = false;
		} else {
			// The watchlist entry and the active icon are set only from the dialog's click
			// callback. Dismissing the dialog any other way leaves the reminder off.
			NotificationsHelper.showRemindersDialog(getActivity(), programToBeRemindedAbout, new OnClickListener() {
				@Override
				public void onClick(View v) {
					reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark_active));

					AnalyticsHelper.trackEvent(getActivity(), "UserAddedToReminders", "FromProgramPage", String.format("%s (%s)", programToBeRemindedAbout.title, programToBeRemindedAbout.programId), null);

					// The notify time is the start minus five minutes, in seconds. A start of
					// 3,600,000 ms gives a start of 3,600 s and a notify time of (3,600,000 −
					// 300,000) / 1000 = 3,300 s.
					ApiUserFacade.getInstance().user.addToWatchlist(programToBeRemindedAbout.programId,
							(programToBeRemindedAbout.timeOfProgramStart / 1000),
							((programToBeRemindedAbout.timeOfProgramStart - programToBeRemindedAbout.minutesToNotifyBeforeStart * TimeHelper.MIN_IN_MS) / 1000),
							ApiUserFacade.getInstance().getUser().getCurrentDeviceId(),
							-1);
					programHasAlert = true;
				}
			});
		}

	}

	/**
	 * Recomputes the alert flag from both sources and sets the matching icon, so a reminder made
	 * elsewhere also shows here.
	 */
	private void updateReminderButton() {

		if (!shouldUpdateUI()) {
			return;
		}

		programHasAlert = ApiUserFacade.getInstance().user.programHasAlert(program.programId, program.programStart)
				|| NotificationsHelper.broadcastHasAlert(getActivity().getApplicationContext(),
				program.programId, program.programStart);

		if (programHasAlert) {
			reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark_active));
		} else {
			reminderButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_dark));
		}
	}

	/**
	 * Maps the series follow mode onto the controls. Any followed mode checks the follow button;
	 * only ALL_ON and NEW_ON turn on the switch and show the options with the matching radio
	 * button. Other modes hide the options.
	 */
	private void updateFollowButton() {

		if (!shouldUpdateUI()) {
			return;
		}

		FollowMode followModeForSeries = ApiUserFacade.getInstance().user.getFollowModeForSeries(program.programSeriesId);


		followButton.setChecked(followModeForSeries != FollowMode.NOT_FOLLOWED);
		recurringReminderSwitch.setChecked(followModeForSeries == FollowMode.ALL_ON || followModeForSeries == FollowMode.NEW_ON);

		if (followModeForSeries == FollowMode.ALL_ON) {
			recurringReminderOptions.setVisibility(View.VISIBLE);
			remindersAll.setChecked(true);
			remindersNew.setChecked(false);

		} else if (followModeForSeries == FollowMode.NEW_ON) {
			recurringReminderOptions.setVisibility(View.VISIBLE);
			remindersAll.setChecked(false);
			remindersNew.setChecked(true);

		} else {
			recurringReminderOptions.setVisibility(View.GONE);

		}

	}

	/**
	 * Moves the progress bar to the elapsed share of the program and rewrites the end text.
	 * `animationTime` is 500 ms from `updateUI` and 0 from the minute timer, so later moves jump
	 * without animating.
	 */
	private void recalculateEndAndProgress(int animationTime) {
		if (!shouldUpdateUI() || fragmentView == null) {
			return;
		}

		// Progress is elapsed time over total time. A 60-minute program started 15 minutes ago
		// gives 0.25; values past the end are clamped to 1.0.
		double timePassed = System.currentTimeMillis() - program.programStart;
		double duration = program.programEnd - program.programStart;
		double progress = (timePassed / duration);

		if (progress > 1.0) {
			progress = 1.0;
		}
		final View v = fragmentView.findViewById(R.id.progress_bar);
		// Before the start, progress is zero or negative, so the bar is left untouched and hidden.
		if (v != null && progress > 0.0) {

			v.setBackgroundResource(UiHelper.getProgramTypeColor(program.programType));

			// The bar is shifted left by the part not yet elapsed. With a 1080 px screen and
			// progress 0.25, the offset is −(1080 − 270) = −810, leaving 270 px visible.
			int newLeft = ((screenWidth - ((int) (screenWidth * progress))) * -1);
			if (newLeft > 0) {
				newLeft = 0;
				animationTime = 0;
			}

			// Animates from the last stored offset to the new one. The fill-after setting keeps
			// the bar at its end position, and the start offset delays the move by 200 ms.
			Animation reveal = new TranslateAnimation(progressStartPoint, newLeft, 0, 0);
			reveal.setDuration(animationTime);
			reveal.setFillAfter(true);
			reveal.setStartOffset(200);

			// Skips the animation when the offset has not changed, so the minute tick does not
			// replay a move to the same place.
			if (progressStartPoint != newLeft) {
				v.setVisibility(View.VISIBLE);
				v.startAnimation(reveal);
			}

			progressStartPoint = newLeft;
		}

		TextView endText = fragmentView.findViewById(R.id.program_end);
		if (endText != null) {
			if (program.programEnd != 0) {
				String programEndTime = TimeHelper.format(program.programEnd, TimeHelper.Format.ONLY_TIME);

				// Chooses the end text by state: not started shows only the end time, running adds
				// the time left, and finished uses the ended text.
				if (progress <= 0.0) {
					endText.setText(String.format(getResources().getString(R.string.program_ends), programEndTime));
				} else if (progress > 0.0 && progress < 1.0) {
					// Adding 59 seconds before the integer division rounds the remainder up to a
					// whole minute. With 90 min 30 s left: (5,430,000 + 59,000) / 60,000 = 91, so
					// 91 > 60 with 31 left over selects the hours-and-minutes text with 1 and 31.
					int minutesLeft = (int)((program.programEnd - System.currentTimeMillis() + 59000) / TimeHelper.MIN_IN_MS);

					// Exactly 60 minutes fails both "over 60" checks and falls through to the
					// minutes-only text as "60".
					if (minutesLeft > 60 && (minutesLeft % 60) != 0) {
						endText.setText(String.format(getResources().getString(R.string.program_ends_hm), programEndTime, (minutesLeft / 60), (minutesLeft % 60)));
					} else if (minutesLeft > 60 && (minutesLeft % 60) == 0) {
						endText.setText(String.format(getResources().getString(R.string.program_ends_h), programEndTime, (minutesLeft / 60)));
					} else if (minutesLeft == 0) {
						endText.setText(String.format(getResources().getString(R.string.program_ends), programEndTime));
					} else {
						endText.setText(String.format(getResources().getString(R.string.program_ends_m), programEndTime, minutesLeft));
					}
				} else {
					endText.setText(String.format(getResources().getString(R.string.program_ended), programEndTime));
				}
				endText.setVisibility(View.VISIBLE);
			} else {
				endText.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Guard used by every UI method: the fragment must be attached to an activity and the program
	 * must be loaded.
	 */
	protected boolean shouldUpdateUI() {
		return getActivity() != null && isAdded() && program != null;
	}

	/**
	 * Redraws every section of the page from `program`. It is called after each reply and on every
	 * resume, so each section first resets its visibility or clears its list. Rows are never
	 * appended twice.
	 */
	protected void updateUI() {

		if (!shouldUpdateUI()) {
			return;
		}

		// Runs first, so the alert flag is current before any reminder click on the new data.
		updateReminderButton();

		TextView programTitle = fragmentView.findViewById(R.id.program_title);
		programTitle.setText(program.programTitle);
		programTitle.setVisibility(View.VISIBLE);


		String formattedSystemCategoryString = null;
		TextView categoryText = fragmentView.findViewById(R.id.program_episode_info);

		// Builds text such as "Season 2 - Episode 5 of 10" from the non-zero numbers. The total is
		// only added when an episode number exists.
		if (program.programSeasonNumber != 0 || program.programEpisodeNumber != 0 || program.programEpisodesTotal != 0) {
			Resources resources = getActivity().getResources();

			if (program.programSeasonNumber != 0) {
				formattedSystemCategoryString = resources.getString(R.string.list_rows_season) + " " + program.programSeasonNumber;
			}
			if (program.programEpisodeNumber != 0) {
				// handle episode string
				if (formattedSystemCategoryString != null && !formattedSystemCategoryString.equals("")) {
					formattedSystemCategoryString += " - " + resources.getString(R.string.list_rows_episode) + " "
							+ program.programEpisodeNumber;
				} else {
					formattedSystemCategoryString = resources.getString(R.string.list_rows_episode) + " " + program.programEpisodeNumber;
				}

				// append total episode count
				if (program.programEpisodesTotal != 0) {
					formattedSystemCategoryString += " " + resources.getString(R.string.list_rows_episode_connector) + " "
							+ program.programEpisodesTotal;
				}
			}

		}

		if (formattedSystemCategoryString != null && !formattedSystemCategoryString.equals("")) {
			categoryText.setText(formattedSystemCategoryString);
			categoryText.setVisibility(View.VISIBLE);
		} else {
			categoryText.setVisibility(View.GONE);
		}

		TextView episodeTitle = fragmentView.findViewById(R.id.program_episode_title);

		// The episode title is hidden when it repeats the season/episode line or the description
		// intro.
		if (program.programEpisodeTitle != null && !program.programEpisodeTitle.equals("") &&
				!program.programEpisodeTitle.equals(formattedSystemCategoryString) &&
				!program.programEpisodeTitle.equals(program.programDescriptionIntro)) {
			episodeTitle.setText(program.programEpisodeTitle);
			episodeTitle.setVisibility(View.VISIBLE);
		} else {
			episodeTitle.setVisibility(View.GONE);
		}

		// With no season or episode numbers, the category line shows the description intro
		// instead.
		if ((formattedSystemCategoryString == null || formattedSystemCategoryString.equals(""))
				&& program.programDescriptionIntro != null && !program.programDescriptionIntro.equals("")) {
			categoryText.setText(program.programDescriptionIntro);
			categoryText.setVisibility(View.VISIBLE);
		}

		// If the category line is still empty but an episode title is shown, the title moves up
		// into the category line, so the top line is never blank above a title.
		if (categoryText.getVisibility() == View.GONE && episodeTitle.getVisibility() == View.VISIBLE) {
			categoryText.setText(episodeTitle.getText());
			categoryText.setVisibility(View.VISIBLE);
			episodeTitle.setVisibility(View.GONE);
		}

		// The long description replaces the short one whenever it is present.
		String programDescription = "";
		if (program.programDescriptionShort != null) {
			programDescription = program.programDescriptionShort;
		}
		if (program.programDescriptionLong != null) {
			programDescription = program.programDescriptionLong;
		}

		Resources resources = getResources();

		// For type 100 with an alternative title, a sentence with that title is appended to the
		// description.
		if (program.programType == 100 && program.programAlternativeTitle != null && !program.programAlternativeTitle.equals("")) {

			if (!programDescription.trim().equals("")) {
				programDescription += " ";
			}

			programDescription += " " + resources.getString(R.string.program_org_title) + " " + program.programAlternativeTitle + ".";
		}

		// game time (in seconds) at or after the broadcast start: show when the game starts
		if (program.programGameTime != 0 && program.programGameTime >= (program.programStart / 1000)) {
			programDescription += (programDescription.length() > 0 ? "<br><br>" : "")
					+ String.format(getString(R.string.program_game_time), TimeHelper.format(program.programGameTime * 1000, TimeHelper.Format.ONLY_TIME));
		} else if (program.programGameTime != 0) {
			// otherwise add when the game was played
			programDescription += (programDescription.length() > 0 ? "<br><br>" : "")
					+ String.format(getString(R.string.program_game_played), TimeHelper.format(program.programGameTime * 1000, TimeHelper.Format.LOCAL_MONTH));
		}

		TextView programDescriptionText = fragmentView.findViewById(R.id.program_description);
		if (!programDescription.trim().equals("")) {
			// The description is rendered as HTML, which is why the game-time line is joined with
			// `<br><br>` tags.
			programDescriptionText.setText(Html.fromHtml(programDescription));
			programDescriptionText.setVisibility(View.VISIBLE);
		} else {
			programDescriptionText.setVisibility(View.GONE);
		}

		// The padding below the header lines is hidden when both header lines are gone.
		if (categoryText.getVisibility() == View.GONE && episodeTitle.getVisibility() == View.GONE) {
			fragmentView.findViewById(R.id.program_description_padding).setVisibility(View.GONE);
		}

		TextView programTime = fragmentView.findViewById(R.id.program_time);
		String startTime = TimeHelper.format(program.programStart, TimeHelper.Format.ONLY_TIME);

		// A 12-hour time such as "8:30 PM" gets its last two characters drawn as a smaller,
		// top-aligned superscript.
		if (startTime.toLowerCase().endsWith("am") || startTime.toLowerCase().endsWith("pm")) {
			SpannableString ss = new SpannableString(startTime);
			ss.setSpan(new TopAlignSuperscriptSpan(UiHelper.AMPMSIZEFACTOR, UiHelper.AMPMSUPERFACTOR), startTime.length() - 2, startTime.length(), 0);
			programTime.setText(ss);
		} else {
			programTime.setText(startTime);
		}

		programTime.setVisibility(View.VISIBLE);

		TextView channelMeta = fragmentView.findViewById(R.id.program_meta);
		String channels = program.channelNames();
		if (channels != null && channels.length() > 0) {
			channelMeta.setText(channels);
			channelMeta.setVisibility(View.VISIBLE);
		} else {
			channelMeta.setVisibility(View.GONE);
		}

		LinearLayout castContainer = fragmentView.findViewById(R.id.program_cast_container);
		// Cast rows are rebuilt from scratch each time. The list title is "cast" for type 100 and
		// "participants" otherwise.
		if (program.actors.isEmpty() == false) {
			final LinearLayout castList = fragmentView.findViewById(R.id.program_cast_list);
			castList.removeAllViews();

			final TextView castTitle = fragmentView.findViewById(R.id.program_cast_title);

			if (program.programType == 100) {
				castTitle.setText(resources.getString(R.string.program_page_cast));
			} else {
				castTitle.setText(resources.getString(R.string.program_page_participants));
			}

			LayoutInflater inflater = getActivity().getLayoutInflater();
			for (final ProgramPerson member : program.actors) {
				View row = inflater.inflate(R.layout.included_cast_row, castList, false);

				TextView name = row.findViewById(R.id.cast_name);
				name.setText(member.name);

				// The role falls back to the person's function. It is hidden when empty or one of
				// the plain actor labels, which says nothing beyond being in the cast.
				String roleString = member.role != null ? member.role : member.function;

				TextView role = row.findViewById(R.id.cast_role);
				if (roleString == null || roleString.equals("") || roleString.equals("Actor") || roleString.equals("Skådespelare")) {
					role.setVisibility(View.GONE);
				} else {
					role.setText(roleString);
					role.setVisibility(View.VISIBLE);
				}

				// Tapping a person starts an app search for their name.
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						performSearch(member.name);
					}
				});
				castList.addView(row);
			}
			castContainer.setVisibility(View.VISIBLE);
		} else {
			castContainer.setVisibility(View.GONE);
		}

		LinearLayout directorsContainer = fragmentView.findViewById(R.id.program_director_container);
		// Starts hidden and is shown only if at least one crew member's role matches one of the
		// two director labels, compared without case.
		directorsContainer.setVisibility(View.GONE);
		if (!program.crew.isEmpty()) {
			boolean directorsAdded = false;
			final LinearLayout directorsList = fragmentView.findViewById(R.id.program_directors_list);
			directorsList.removeAllViews();

			LayoutInflater inflater = getActivity().getLayoutInflater();
			for (final ProgramPerson person : program.crew) {
				String roleString = person.role != null ? person.role : person.function;

				if (roleString != null && (roleString.equalsIgnoreCase("director") || roleString.equalsIgnoreCase("regissör"))) {
					View row = inflater.inflate(R.layout.included_cast_row, directorsList, false);

					TextView name = row.findViewById(R.id.cast_name);
					name.setText(person.name);

					TextView role = row.findViewById(R.id.cast_role);
					role.setText(roleString);

					directorsList.addView(row);
					directorsAdded = true;

					row.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							performSearch(person.name);
						}
					});
				}
			}

			if (directorsAdded) {
				directorsContainer.setVisibility(View.VISIBLE);
			}
		}

		boolean hasRating = false;

		// The follow controls start hidden on every redraw and are shown further down only when
		// there are no ratings and the series is followable.
		recurringReminderArea.setVisibility(View.GONE);
		followButton.setVisibility(View.GONE);
		recurringReminderOptions.setVisibility(View.GONE);
		seriesButton.setVisibility(View.GONE);

		// Set ratings
		final ProgramRating imdbRating = program.ratingWithSource(ProgramRating.RatingType.IMDB);
		View imdbRatingArea = fragmentView.findViewById(R.id.program_ratings_imdb);
		// Shown only with a positive score. The tap opens the title page in the app's web view
		// only when the rating has an id.
		if (imdbRating != null && imdbRating.ratingScore > 0) {
			imdbRatingArea.setVisibility(View.VISIBLE);
			imdbRatingArea.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (imdbRating.ratingId != null && !imdbRating.ratingId.equals("")) {
						AnalyticsHelper.trackScreenView(getActivity(), String.format("IMDb / %s (%s)", program.programTitle, program.programId));

						WebViewFragment fragment = new WebViewFragment();
						Bundle bundle = new Bundle();
						bundle.putSerializable(WebViewFragment.URL, "http://www.imdb.com/title/" + imdbRating.ratingId);
						bundle.putSerializable(WebViewFragment.TITLE, program.programTitle);
						fragment.initWithBundle(bundle);
						getOnFragmentChangeListener().pushFragment(fragment);
					}
				}
			});

			TextView label = fragmentView.findViewById(R.id.program_ratings_imdb_rating);
			label.setText(Double.toString(imdbRating.ratingScore));
			hasRating = true;
		} else {
			imdbRatingArea.setVisibility(View.GONE);
		}

		final ProgramRating rottenTomatoesRating = program.ratingWithSource(ProgramRating.RatingType.ROTTEN_TOMATOES);
		View rtRatingArea = fragmentView.findViewById(R.id.program_ratings_rt);
		if (rottenTomatoesRating != null && rottenTomatoesRating.criticsRating > 0) {
			rtRatingArea.setVisibility(View.VISIBLE);
			rtRatingArea.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (rottenTomatoesRating.link != null && !rottenTomatoesRating.link.equals("")) {
						AnalyticsHelper.trackScreenView(getActivity(), String.format("RottenTomatoes / %s (%s)", program.programTitle, program.programId));

						WebViewFragment fragment = new WebViewFragment();
						Bundle bundle = new Bundle();
						bundle.putSerializable(WebViewFragment.URL, rottenTomatoesRating.link);
						bundle.putSerializable(WebViewFragment.TITLE, program.programTitle);
						fragment.initWithBundle(bundle);
						getOnFragmentChangeListener().pushFragment(fragment);
					}
				}
			});
			TextView label = fragmentView.findViewById(R.id.program_ratings_rt_rating);
			// Whole-number scores lose ".0" in favour of a percent sign. For example, 85.0 is
			// printed as "85.0" and shown as "85%", while 85.5 stays "85.5".
			label.setText(Double.toString(rottenTomatoesRating.criticsRating).replaceAll("\\.0", "%"));
			hasRating = true;
		} else {
			rtRatingArea.setVisibility(View.GONE);
		}

		// The ratings and the series/follow controls are mutually exclusive: with any rating
		// shown, the series and follow controls stay hidden even for a followable series.
		if (hasRating) {
			fragmentView.findViewById(R.id.program_rating_area).setVisibility(View.VISIBLE);
		} else {
			fragmentView.findViewById(R.id.program_rating_area).setVisibility(View.GONE);

			// A series id of 0 means no series, so the follow controls need a non-zero id and the
			// followable flag.
			if (program.programSeriesId != 0 && program.programSeriesFollowable) {
				seriesButton.setVisibility(View.VISIBLE);
				followButton.setVisibility(View.VISIBLE);
				recurringReminderArea.setVisibility(View.VISIBLE);

				if (recurringReminderSwitch.isChecked()) {
					recurringReminderOptions.setVisibility(View.VISIBLE);
				}

				// Called after the controls are made visible so the switch and radio buttons
				// reflect the stored follow mode.
				updateFollowButton();
			}
		}

		TextView durationLabel = fragmentView.findViewById(R.id.program_duration);
		TextView prodyearLabel = fragmentView.findViewById(R.id.program_prodyear);

		TextView typeLabel = fragmentView.findViewById(R.id.program_category);

		if (program.programDuration > 0) {
			durationLabel.setText(String.format(resources.getString(R.string.program_duration), program.programDuration));
			durationLabel.setVisibility(View.VISIBLE);
		} else {
			durationLabel.setVisibility(View.GONE);
		}

		if (program.programReleaseYear != null && !program.programReleaseYear.equals("")) {
			prodyearLabel.setText(program.programReleaseYear);
			prodyearLabel.setVisibility(View.VISIBLE);
		} else {
			prodyearLabel.setVisibility(View.GONE);
		}
		typeLabel.setText(UiHelper.getProgramTypeString(resources, program.programType));
		typeLabel.setVisibility(View.VISIBLE);

		fragmentView.findViewById(R.id.program_live).setVisibility(program.programIsLive ? View.VISIBLE : View.GONE);
		fragmentView.findViewById(R.id.program_new).setVisibility(program.programIsNew ? View.VISIBLE : View.GONE);

		ProgramMedia media = program.mediaWithType(ProgramMedia.MediaType.FANART);

		if (media != null) {

			// The tag records what the image shows: 1 for the loaded fanart and 2 for the type
			// placeholder. Each image is set only once across repeated redraws.
			if (programImage.getTag() == null || (Integer) programImage.getTag() != 1) {

				int width = resources.getDisplayMetrics().widthPixels;
				int height = resources.getDisplayMetrics().heightPixels;
				int iWidth = Math.min(width, height);
				// Same 16:9 size as the layout height set in `onCreateView`, passed to the loader
				// for the image request.
				int iHeight = (iWidth / 16) * 9;

				programImage.setTag(1);
				ProgramHelper.setProgramImage(media.mediaUrl, programImage, iWidth, iHeight, getActivity().getApplicationContext());
			}
		} else if (programImage.getTag() == null || (Integer) programImage.getTag() != 2) {
			programImage.setTag(2);

			programImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// The placeholder uses the requested model's type, not the merged program's.
			programImage.setImageDrawable(ProgramHelper.createProgramFormatImage(resources, requestedProgram.programType));
			programImage.fadeInImage();
		}

		// Draws the progress and end text right after the page, with a 500 ms reveal, before the
		// minute timer takes over.
		recalculateEndAndProgress(500);
	}

	/**
	 * Hands the name to `MainActivity` as a search intent with the text in the "query" extra.
	 */
	private void performSearch(String query) {
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra("query", query);
		getActivity().startActivity(intent);
	}
}
