/*
 * A ListView that floats a horizontal row of toggle buttons above its rows. The buttons are either
 * half-hour time slots for a chosen day (hours mode) or seven day buttons (days mode). setAdapter
 * inflates the picker into the parent RelativeLayout once and adds a spacer header to reserve room
 * for it; the scroll listener and onLayout keep it pinned below the optional header. Selection
 * lives in tagSelected and daySelected: setSelectedTimePickerButton and the day dialog change them
 * and rebuild the buttons, while button clicks go through highlightTimePickerButton, which
 * restyles the buttons and forwards changes to the listener given to setOnClickListener.
 */
package com.ralnoren.android.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.ralnoren.android.R;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class TimePickerListView extends ListView {
    /**
     * Tag of the "right now" button; in hours mode, any selected time that is not in the future is
     * stored as this value.
     */
    private final long RIGHT_NOW = 0;
    private ArrayList<ToggleButton> allButtons;
    /**
     * In hours mode a timestamp in ms or RIGHT_NOW, in days mode a day index; null until a tag is
     * set or the first button is created.
     */
    private Long tagSelected;
    /**
     * Day offset from today, with 0 meaning today; it shifts the hours-mode slot range and labels
     * the day button.
     */
    private int daySelected;
    private final int timePickerHeight,
            timePickerBtnHeight,
            btnSpace,
            btnTopPadding,
            btnBottomPadding,
            btnLeftRightPadding,
            shadowX,
            shadowRadius,
            pressedShadowY,
            idleShadowY,
            idleShadowColor,
            pressedShadowColor;

    /**
     * Receives the clicked button only when a click changes the selection, and the rebuilt
     * selected button after a day is picked in the dialog.
     */
    private View.OnClickListener externalClickListener;
    private View.OnClickListener onClickListener;
    private HorizontalScrollView timePickerScroll;
    private View timePicker;
    private View headerView;
    private Button dayButton;
    private final Mode timePickerMode;
    private final int headerViewId;
    private final boolean dayButtonVisible;

    private enum Mode {HOURS, DAYS};

    public TimePickerListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();
        timePickerHeight = res.getDimensionPixelSize(R.dimen.time_picker_height);
        timePickerBtnHeight = res.getDimensionPixelSize(R.dimen.time_picker_btn_height);
        btnSpace = res.getDimensionPixelSize(R.dimen.time_picker_btn_space);
        btnTopPadding = res.getDimensionPixelSize(R.dimen.time_picker_btn_top_pad);
        btnBottomPadding = res.getDimensionPixelSize(R.dimen.time_picker_btn_bottom_pad);
        btnLeftRightPadding = res.getDimensionPixelSize(R.dimen.time_picker_btn_left_right_pad);
        shadowX = res.getDimensionPixelSize(R.dimen.time_picker_shadow_x);
        shadowRadius = res.getDimensionPixelSize(R.dimen.time_picker_shadow_radius);
        pressedShadowY = res.getDimensionPixelSize(R.dimen.time_picker_pressed_shadow_y);
        idleShadowY = res.getDimensionPixelSize(R.dimen.time_picker_idle_shadow_y);
        idleShadowColor = ContextCompat.getColor(getContext(), R.color.shadow_tp_txt_idle);
        pressedShadowColor = ContextCompat.getColor(getContext(), R.color.shadow_tp_txt_checked);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TimePickerListView);
        // A tpMode of 0 means hours.
        timePickerMode = a.getInt(R.styleable.TimePickerListView_tpMode, 0) == 0 ? Mode.HOURS : Mode.DAYS;
        headerViewId = a.getResourceId(R.styleable.TimePickerListView_tpHeaderLayout, 0);
        // The day button is never shown in days mode, whatever the attribute says.
        dayButtonVisible = timePickerMode == Mode.HOURS &&
                a.getBoolean(R.styleable.TimePickerListView_tpDayButton, false);

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightTimePickerButton(v);
            }
        };

        allButtons = new ArrayList<>();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The listener is not handed to ListView; it is kept only to be told about picker
        // selections.
        externalClickListener = l;
    }

    /**
     * A null tag is ignored. Tags set before setAdapter are used when the buttons are first built,
     * because the rebuild below returns early while there is no picker.
     */
    public void setSelectedTimePickerButton(Long tag) {
        if (tag != null) {
            tagSelected = tag;

            if (timePickerMode == Mode.HOURS) {
                // For example, a tag from an hour ago becomes RIGHT_NOW, and daySelected then
                // comes from the current time, so the picker opens on today.
                if (tagSelected > System.currentTimeMillis()) {
                    // A future time is kept as it is
                } else {
                    // Times that are not in the future fall back to "right now"
                    tagSelected = RIGHT_NOW;
                }
                // If timestamp in the future, show relevant day on load, otherwise default to today
                long ts = tagSelected == RIGHT_NOW ? System.currentTimeMillis() : tagSelected;
                daySelected = TimeHelper.getDayOfTimeInMs(ts);
            }

            // Rebuilds the buttons so the checked one matches the new tag; the returned button is
            // not passed to the listener here.
            recreateTimePickerButtons();
        }
    }

    /** Selects the button at the given index, ignoring indices out of range */
    public void setSelectedTimeIndex(int index) {
        // Indices follow creation order in allButtons, so on today in hours mode index 0 is the
        // "right now" button.
        if (index >= 0 && index < allButtons.size()) {
            ToggleButton btn = allButtons.get(index);
            highlightTimePickerButton(btn);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The picker overlays the list as a sibling, which needs a RelativeLayout parent;
        // otherwise the list works as a plain ListView with no picker.
        if (!(getParent() instanceof RelativeLayout)) {
            Logger.w("TimePickerList parent needs to be RelativeLayout. Disabling time " +
                    "picker.");
            super.setAdapter(adapter);
            return;
        }

        final Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Checking headerView keeps repeated setAdapter calls from adding the header twice.
        if (headerViewId > 0 && headerView == null) {
            headerView = inflater.inflate(headerViewId, null);
            addHeaderView(headerView);
        }

        // The spacer and the picker are added only once too; a later call only sets the adapter.
        if (timePicker != null) {
            super.setAdapter(adapter);
            return;
        }

        // An empty header as tall as the picker keeps the first rows from being hidden under the
        // overlaid picker.
        View spacer = new View(context);
        AbsListView.LayoutParams timePickerSpaceParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                timePickerHeight);
        spacer.setLayoutParams(timePickerSpaceParams);
        addHeaderView(spacer);

        // The parent is passed only for layout params; the view is attached by the addView below
        // once its buttons exist.
        timePicker = inflater.inflate(R.layout.timepicker, (RelativeLayout)getParent(), false);
        timePickerScroll = (HorizontalScrollView) timePicker.findViewById(R.id.timepicker_scroll);
        LinearLayout container = (LinearLayout) timePicker.findViewById(R.id.timepicker_container);

        setupTimePickerButtons(container);
        ((RelativeLayout) getParent()).addView(timePicker);

        // Day picker allows loading records for other days than the current one
        RelativeLayout dayContainer = (RelativeLayout) timePicker.findViewById(R.id.timepicker_day_container);
        dayContainer.setVisibility(dayButtonVisible ? View.VISIBLE : View.GONE);

        dayButton = (Button) timePicker.findViewById(R.id.timepicker_day_button);
        dayButton.setText(TimeHelper.formatShortDayFromToday(daySelected));
        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entry i is the day i days from today, and its index becomes daySelected.
                String[] dates = new String[7];
                for (int i = 0; i < dates.length; ++i) {
                    dates[i] = TimeHelper.formatDayFromToday(i);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(dates, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (tagSelected != null) {
                            long currentTagVal = tagSelected == RIGHT_NOW ? System.currentTimeMillis() :
                                    tagSelected;

                            // Move to the chosen day, rounding the time down to the half hour
                            long oldDay = tagSelected == RIGHT_NOW ? 0 :
                                    TimeHelper.getDayOfTimeInMs(tagSelected);
                            // Worked example: a tag at 14:40 on day offset 1 with which = 3 gives
                            // oldTimeElement = 10 minutes and newDay = 2 days, so the new tag is
                            // 14:30 two days later; RIGHT_NOW is treated as the current time on
                            // day 0.
                            long oldTimeElement = currentTagVal % (30 * TimeHelper.MIN_IN_MS);
                            long newDay = (which - oldDay) * TimeHelper.DAY_IN_MS;
                            tagSelected = currentTagVal - oldTimeElement + newDay;

                            if (tagSelected > System.currentTimeMillis()) {
                                // A future time is kept as it is
                            } else {
                                // Times that are not in the future fall back to "right now"
                                tagSelected = RIGHT_NOW;
                            }
                        }
                        // Set even when no tag exists, so the slot range follows the chosen day.
                        daySelected = which;
                        // The listener is called directly with the rebuilt selection, so the
                        // caller reloads for the new day even if the tag did not change.
                        Button tpb = recreateTimePickerButtons();
                        if (externalClickListener != null && tpb != null) {
                            externalClickListener.onClick(tpb);
                        }
                    }
                });
                builder.show();
            }
        });

        /** Keep container on screen during scroll */
        this.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs on every scroll callback so the picker tracks the header as it moves.
                setTimePickerYPos();
            }
        });

        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            // Any exception from layout or repositioning is logged and dropped so the layout pass
            // does not fail.
            super.onLayout(changed, l, t, r, b);
            // Without a header the picker keeps the position it was inflated at.
            if (headerView != null) {
                setTimePickerYPos();
            }
        } catch (Exception e) {
            Logger.w("Caught and ignored exception " + e.getMessage());
        }
    }

    private void setTimePickerYPos() {
        // While the header is shown the picker sits at its bottom edge; once it scrolls away the
        // bottom goes negative or the header is not shown, and the clamp pins the picker to the
        // list's top.
        int yPos = (headerView != null && headerView.isShown() ? headerView.getBottom() : 0);
        yPos = Math.max(yPos, 0);
        setTimePickerYPosCompat(yPos);

        // Brought to the front after each move so list rows never draw over the picker.
        timePicker.bringToFront();
        timePicker.requestFocus();
    }

    /**
     * Walks every button: the clicked one becomes checked and selected, all others are unchecked;
     * views that are not Buttons are ignored.
     */
    private void highlightTimePickerButton(View btn) {
        if (btn instanceof Button) {
            for (ToggleButton button : allButtons) {
                if (btn == button) {
                    // Compared by value, so a click on the already-selected time does not notify
                    // the listener again.
                    if (!button.getTag().equals(tagSelected)) {
                        // Change of selection, change formatting and notify the listener
                        button.setTextAppearance(btn.getContext(), R.style.btn_tp_selected);
                        button.setShadowLayer(shadowRadius, shadowX, pressedShadowY, pressedShadowColor);

                        if (externalClickListener != null) {
                            externalClickListener.onClick(btn);
                        } else {
                            Logger.w("No click listener set");
                        }
                    }

                    // In case this is a refresh - must set both
                    tagSelected = (Long) button.getTag();
                    button.setChecked(true);

                    // Animated because this follows a user click.
                    scrollToSelectedButton(true);
                } else {
                    // Only the previously checked button needs its style reset to idle.
                    if (button.isChecked()) {
                        button.setTextAppearance(btn.getContext(), R.style.btn_tp_idle);
                        button.setShadowLayer(shadowRadius, shadowX, idleShadowY, idleShadowColor);
                    }

                    button.setChecked(false);
                }
            }
        }
    }

    private void setTimePickerYPosCompat(int y) {
        timePicker.setY(y);
    }

    /**
     * Returns the selected button found while rebuilding, or null if setAdapter has not built the
     * picker.
     */
    public Button recreateTimePickerButtons() {
        if (timePicker == null) {
            Logger.w("Time picker buttons not recreated - there was no time picker!");
            return null;
        }

        dayButton.setText(TimeHelper.formatShortDayFromToday(daySelected));

        // Both the list and the container are cleared so old buttons are not kept or matched
        // again.
        allButtons.clear();
        LinearLayout container = (LinearLayout) timePicker.findViewById(R.id.timepicker_container);
        container.removeAllViews();

        Button btn = setupTimePickerButtons(container);
        // An instant scroll, since a rebuild should land straight on the selection.
        scrollToSelectedButton(false);
        return btn;
    }

    /**
     * Adds the buttons for the current mode and returns the one to treat as selected; in hours
     * mode a slot matching tagSelected is preferred over the "right now" button.
     */
    private Button setupTimePickerButtons(LinearLayout container) {
        Logger.v("Adding time picker buttons");

        Button selected = null;
        Context context = getContext();
        Resources res = getResources();

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                timePickerBtnHeight);
        btnParams.setMargins(btnSpace, 0, btnSpace, 0);

        if (timePickerMode == Mode.HOURS) {
            boolean isToday = daySelected == 0;

            // Starts from the current time with seconds zeroed, moved daySelected days ahead.
            final Calendar hour = Calendar.getInstance();
            hour.set(Calendar.SECOND, 0);
            hour.set(Calendar.MILLISECOND, 0);
            hour.add(Calendar.DATE, daySelected);

            if (isToday) {
                selected = createTimePickerButton(container, context, btnParams,
                        res.getString(R.string.right_now), RIGHT_NOW);
            } else {
                // Other days start at 06:00
                hour.add(Calendar.HOUR_OF_DAY, -6);
                hour.set(Calendar.HOUR_OF_DAY, 6);
                hour.set(Calendar.MINUTE, 0);
            }

            final Calendar until = Calendar.getInstance();
            until.set(Calendar.HOUR_OF_DAY, 6);
            until.set(Calendar.MINUTE, 0);
            until.set(Calendar.SECOND, 0);
            until.set(Calendar.MILLISECOND, 0);
            until.add(Calendar.DATE, daySelected);
            // The list runs until 06:00 the next morning; if it is now before 06:00, when the day
            // before is still running, the end stays on the same date.
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 6) {
                until.add(Calendar.DATE, 1);
            }

            if (isToday) {
                // Rounds up to the next half hour: 14:10 becomes 14:30, while 14:30 and 14:40 both
                // become 15:00.
                if (hour.get(Calendar.MINUTE) >= 30) {
                    hour.add(Calendar.HOUR_OF_DAY, 1);
                    hour.set(Calendar.MINUTE, 0);
                } else {
                    hour.set(Calendar.MINUTE, 30);
                }
            }

            // One button per half hour up to, but not including, the end; for example, today at
            // 14:40 gives slots 15:00 through 05:30, which is 30 buttons after "right now".
            while (hour.before(until)) {
                String text = TimeHelper.format(hour.getTimeInMillis(), TimeHelper.Format.ONLY_TIME);
                Button tpb = createTimePickerButton(container, context, btnParams, text,
                        hour.getTimeInMillis());
                // Tags are boxed Longs, so equals is used here rather than reference comparison. The
                // selected time wins over the "right now" button.
                if (tpb.getTag().equals(tagSelected)) {
                    selected = tpb;
                }
                hour.add(Calendar.MINUTE, 30);
            }
        } else {
            // Days mode creates seven buttons tagged with their index 0 to 6 and always returns
            // the first one, whatever tagSelected is.
            long fromMs = TimeHelper.getStartOfDayInMs(0);
            for (int day = 0; day < 7; ++day) {
                // The first two days pass their index instead of a timestamp
                long whichDayMs = day == 0 || day == 1 ? day : fromMs + day * TimeHelper.DAY_IN_MS;

                String text = TimeHelper.formatDayForTimestamp(whichDayMs, false);
                Button tpb = createTimePickerButton(container, context, btnParams, text,
                        day);
                if ( selected == null) {
                    selected = tpb;
                }
            }
        }

        return selected;
    }

    /**
     * Plus 1 for the spacer view
     */
    @Override
    public void setSelection(int position) {
        // Offset by the picker height so the chosen row lands just below the overlaid picker.
        super.setSelectionFromTop(position + 1, timePickerHeight);
    }

    /**
     * Builds one styled toggle button, tags it with the given value, checks it when that value is
     * the current selection and adds it to both the container and allButtons.
     */
    private Button createTimePickerButton(LinearLayout container, Context context,
                                        LinearLayout.LayoutParams params, String text,
                                        long timestamp) {
        ToggleButton btn = new ToggleButton(context);
        btn.setLayoutParams(params);
        btn.setOnClickListener(onClickListener);
        btn.setBackgroundResource(R.drawable.btn_timepicker);
        btn.setPadding(btnLeftRightPadding, btnTopPadding, btnLeftRightPadding, btnBottomPadding);
        btn.setMinWidth(0);

        // A trailing am/pm is shrunk and raised. The span is set on textOn and textOff as well,
        // because a ToggleButton replaces its text with one of them when its checked state
        // changes.
        if (text.toLowerCase().endsWith("am") || text.toLowerCase().endsWith("pm")) {
            SpannableString ss = new SpannableString(text);
            ss.setSpan(new TopAlignSuperscriptSpan(UiHelper.AMPMSIZEFACTOR, UiHelper.AMPMSUPERFACTOR), text.length() - 2, text.length(),
                    0);
            btn.setTextOn(ss);
            btn.setTextOff(ss);
            btn.setText(ss);
        } else {
            btn.setTextOn(text);
            btn.setTextOff(text);
            btn.setText(text);
        }

        btn.setTag(timestamp);
        btn.setAllCaps(false);

        if (tagSelected == null) {
            // The first button created becomes the default selection
            tagSelected = timestamp;
        }

        // tagSelected is unboxed here, so this compares values; it is non-null because of the step
        // above.
        if (tagSelected == timestamp) {
            btn.setTextAppearance(context, R.style.btn_tp_selected);
            btn.setChecked(true);
        } else {
            btn.setTextAppearance(context, R.style.btn_tp_idle);
            btn.setChecked(false);
        }

        container.addView(btn);
        // allButtons keeps creation order, which setSelectedTimeIndex relies on.
        allButtons.add(btn);
        return btn;
    }

    private void scrollToSelectedButton(final boolean smoothScroll) {
        // Posted so the buttons have been laid out and have real left and right edges before the
        // scroll position is computed.
        post(new Runnable() {
            @Override
            public void run() {
                for (Button button : allButtons) {
                    if (button.getTag().equals(tagSelected)) {
                        if (smoothScroll) {
                            // Leaves about one button width plus four paddings to the left of the
                            // selection, and skips scrolling when that would be at or before the
                            // start.
                            int pos = button.getLeft() - (button.getPaddingLeft() * 4) -
                                    (button.getRight() - button.getLeft());
                            if (pos > 0) {
                                timePickerScroll.smoothScrollTo(pos, 0);
                            }
                        } else {
                            // An instant scroll leaves only two paddings of space to the left.
                            int pos = button.getLeft() - (button.getPaddingLeft() * 2);
                            timePickerScroll.scrollTo(pos, 0);
                        }
                        break;
                    }
                }
            }
        });
    }
}
