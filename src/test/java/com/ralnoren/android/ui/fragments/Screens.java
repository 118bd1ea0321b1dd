package com.ralnoren.android.ui.fragments;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.util.TimeHelper;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the screen tests share: a signed-in user with a provider, MainActivity, its top screen. */
public final class Screens {

    /** Signs in anonymously and picks the provider with channels 1, 2, 5 and 6, as the start-up wizard does. */
    public static ApiUserFacade signInWithProvider() {
        ApiUserFacade users = ApiUserFacade.getInstance();
        users.loginAnonymous(null, null);
        waitFor(users::hasUser);
        UserInfoData choice = new UserInfoData();
        choice.zip = "111";
        choice.providerId = "12";
        users.user.saveOnServer(choice, null, null);
        waitFor(() -> "12".equals(users.getUser().getProviderId()));
        return users;
    }

    public static MainActivity startMain(Intent intent) {
        // A built app gets Picasso's provider from the library's manifest (merged by the Android
        // build, not by this one) and Robolectric does not start manifest providers: made here.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until a T is the top screen and, for list screens, shows its rows. */
    public static <T extends Fragment> T waitForTop(MainActivity activity, Class<T> type) {
        waitFor(() -> type.isInstance(top(activity)) && top(activity).isResumed()
                && (!(top(activity) instanceof AbstractListViewFragment) || rowsShown(activity)));
        return type.cast(top(activity));
    }

    private static boolean rowsShown(MainActivity activity) {
        ListView list = top(activity).getView().findViewById(R.id.content_list);
        return list.getVisibility() == View.VISIBLE && list.getCount() > list.getHeaderViewsCount();
    }

    /** Runs the frames Robolectric holds back (layout, animations). */
    public static void drawFrames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a row of a screen's list by its list position. */
    public static void tapRow(MainActivity activity, int position) {
        ListView list = top(activity).getView().findViewById(R.id.content_list);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        drawFrames();
    }

    /** The day's broadcasts of a channel, fetched with the app's own request. */
    public static ChannelBroadcastsModel channelDay(int channelId, int day) {
        AtomicReference<ChannelBroadcastsModel> result = new AtomicReference<>();
        ApiFacade.getInstance().broadcast.getChannelBroadcasts(RuntimeEnvironment.getApplication(), channelId,
                TimeHelper.getStartOfDayInMs(day), TimeHelper.getEndOfDayInMs(day), result::set, null);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** MainActivity as a notification tap opens it: with the broadcast as its "program" extra. */
    public static MainActivity openProgram(ChannelBroadcastsModel.Broadcast broadcast) {
        ProgramModel program = new ProgramModel();
        program.programId = broadcast.programId;
        program.programStart = broadcast.programStartTimeInMs;
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("program", program));
    }
}
