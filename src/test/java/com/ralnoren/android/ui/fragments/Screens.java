package com.ralnoren.android.ui.fragments;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.util.TimeHelper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the screen tests share (after SignedInUser): the top screen, its rows, a program page. */
public final class Screens {

    public static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until a T is the top screen and, for list screens, shows its rows. */
    public static <T extends Fragment> T waitForTop(MainActivity activity, Class<T> type) {
        // The wait needs a resumed instance of the type. A list screen only counts once its rows
        // are shown.
        waitFor(() -> type.isInstance(top(activity)) && top(activity).isResumed()
                && (!(top(activity) instanceof AbstractListViewFragment) || rowsShown(activity)));
        return type.cast(top(activity));
    }

    private static boolean rowsShown(MainActivity activity) {
        ListView list = top(activity).getView().findViewById(R.id.content_list);
        // Header rows alone do not count as shown content.
        return list.getVisibility() == View.VISIBLE && list.getCount() > list.getHeaderViewsCount();
    }

    /** Runs the frames Robolectric holds back (layout, animations). */
    public static void drawFrames() {
        // Advancing the paused main looper by a second runs delayed frame and animation callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a row of a screen's list by its list position. */
    public static void tapRow(MainActivity activity, int position) {
        ListView list = top(activity).getView().findViewById(R.id.content_list);
        // The row is built from the adapter because performItemClick needs a view, and that row
        // may not be laid out yet.
        View row = list.getAdapter().getView(position, null, list);
        // The list's own item id is passed, as a real tap would pass it.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        drawFrames();
    }

    /** Tomorrow's first broadcast on channel 1 that matches, fetched with the app's own request. */
    public static ChannelBroadcastsModel.Broadcast tomorrowsFirst(Predicate<ChannelBroadcastsModel.Broadcast> wanted) {
        AtomicReference<ChannelBroadcastsModel> day = new AtomicReference<>();
        // The result arrives through the callback, so it is held in a reference and awaited. No
        // error callback is given.
        ApiFacade.getInstance().broadcast.getChannelBroadcasts(RuntimeEnvironment.getApplication(), 1,
                TimeHelper.getStartOfDayInMs(1), TimeHelper.getEndOfDayInMs(1), day::set, null);
        waitFor(() -> day.get() != null);
        for (ChannelBroadcastsModel.Broadcast broadcast : day.get().broadcasts) {
            if (wanted.test(broadcast)) {
                return broadcast;
            }
        }
        // No match fails the calling test, not just this lookup.
        throw new AssertionError("No such broadcast");
    }

    /** MainActivity as a notification tap opens it, with the broadcast as its "program" extra; waits for the page. */
    public static MainActivity openProgram(ChannelBroadcastsModel.Broadcast broadcast) {
        ProgramModel program = new ProgramModel();
        program.programId = broadcast.programId;
        program.programStart = broadcast.programStartTimeInMs;
        // The extra key "program" is the one a notification tap uses.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("program", program);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitForTop(activity, ProgramPageFragment.class);
        // The page is filled after a fetch, so both the title and the meta line are awaited.
        waitFor(() -> broadcast.programTitle.equals(text(activity, R.id.program_title)) && text(activity, R.id.program_meta).length() > 0);
        return activity;
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
