/*
 * Opens program pages through Screens.openProgram and checks what they show and do. The movie test
 * reads the page texts, then drives sharing through a share target registered in the shadow
 * package manager, a cast name that starts a search, and the two rating buttons that open a web
 * view. The reminder test stores a watchlist entry before the page opens and checks that the
 * bell's drawable flips when clicked. The episode test walks the follow controls after reading the
 * series id through the program API. Account changes are awaited with waitFor on the user, not on
 * the views.
 */
package com.ralnoren.android.ui.fragments.program;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static com.ralnoren.android.ui.fragments.Screens.text;
import static com.ralnoren.android.ui.fragments.Screens.tomorrowsFirst;
import static com.ralnoren.android.ui.fragments.Screens.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel.Broadcast;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.Screens;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program page: details, cast, ratings, share, reminder on and off, following the series. */
@RunWith(RobolectricTestRunner.class)
public class ProgramFragmentTest {

    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void moviePageShowsDetailsSharesSearchesACastNameAndOpensTheRatingPages() {
        SignedInUser.withProvider("12");
        Broadcast movie = tomorrowsFirst(b -> b.programId.equals("101"));
        MainActivity activity = Screens.openProgram(movie);
        assertEquals(activity.getString(R.string.format_100), activity.getSupportActionBar().getTitle());
        // The subtitle reads tomorrow because tomorrowsFirst picked a broadcast from tomorrow's
        // schedule.
        assertEquals(activity.getString(R.string.tomorrow_cap), activity.getSupportActionBar().getSubtitle());
        // The channel name is followed by its number in parentheses.
        assertEquals("Kanal Ett (1)", text(activity, R.id.program_meta));
        assertTrue(text(activity, R.id.program_description).startsWith("When her father falls ill"));
        View firstActor = ((ViewGroup) activity.findViewById(R.id.program_cast_list)).getChildAt(0);
        assertEquals("Anna Berg", ((TextView) firstActor.findViewById(R.id.cast_name)).getText().toString());
        View director = ((ViewGroup) activity.findViewById(R.id.program_directors_list)).getChildAt(0);
        assertEquals("Maria Holm", ((TextView) director.findViewById(R.id.cast_name)).getText().toString());

        // Registers one app for text/plain sends, so the share dialog has a single row with a
        // known label.
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "org.example.notes";
        notes.activityInfo.name = "org.example.notes.ShareActivity";
        notes.activityInfo.applicationInfo = new ApplicationInfo();
        notes.activityInfo.applicationInfo.packageName = "org.example.notes";
        notes.activityInfo.applicationInfo.nonLocalizedLabel = "Notes";
        // The intent must match the action and type the page asks about, or the app would not be
        // offered.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);
        activity.findViewById(R.id.program_btn_share).performClick();
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        // The row is built through the adapter so its label can be read without a layout pass.
        View appRow = apps.getListView().getAdapter().getView(0, null, apps.getListView());
        assertEquals("Notes", ((TextView) appRow.findViewById(R.id.share_text)).getText().toString());
        apps.getListView().performItemClick(appRow, 0, 0);
        // The started intent targets the registered activity, so the tapped row maps to the right
        // app.
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.notes.ShareActivity", shared.getComponent().getClassName());
        // The text is the title, the channel as shown on the page, the air time, and finally the
        // program's link ending in its id, 101.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(movie.programTitle + " on Kanal Ett (1) at "));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(". https://guide.example.com/program/101"));

        firstActor.performClick();
        // A cast click starts ACTION_SEARCH with the actor's name under "query".
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("Anna Berg", search.getStringExtra("query"));

        activity.findViewById(R.id.program_ratings_imdb).performClick();
        waitForTop(activity, WebViewFragment.class);
        // Both rating buttons load into the same WebView id, so each check reads the last URL
        // loaded there.
        assertEquals("http://www.imdb.com/title/tt0100101", shadowOf((WebView) activity.findViewById(R.id.webview_imdb)).getLastLoadedUrl());

        // Back first, so the rating buttons of the program page exist again.
        activity.onBackPressed();
        waitForTop(activity, ProgramPageFragment.class);
        activity.findViewById(R.id.program_ratings_rt).performClick();
        waitForTop(activity, WebViewFragment.class);
        assertEquals("https://reviews.example.com/m/the_long_harbour", shadowOf((WebView) activity.findViewById(R.id.webview_imdb)).getLastLoadedUrl());
    }

    @Test
    public void reminderKnownToTheAccountLightsTheBellWhichRemovesIt() {
        ApiUserFacade users = SignedInUser.withProvider("12");
        Broadcast movie = tomorrowsFirst(b -> b.programId.equals("101"));
        // Times are in seconds here. start − 300 places the alert 5 minutes before the broadcast.
        users.user.addToWatchlist(movie.programId, movie.programStartTimeInS, movie.programStartTimeInS - 300, -1, 1);
        // programHasAlert takes the start in milliseconds, unlike addToWatchlist above.
        waitFor(() -> users.user.programHasAlert(movie.programId, movie.programStartTimeInMs));
        MainActivity activity = Screens.openProgram(movie);
        ImageButton bell = activity.findViewById(R.id.program_btn_reminder);
        // getCreatedFromResId names the resource the drawable came from, so this checks that the
        // active bell is shown.
        assertEquals(R.drawable.ic_alarm_dark_active, shadowOf(bell.getDrawable()).getCreatedFromResId());

        bell.performClick();
        waitFor(() -> !users.user.programHasAlert(movie.programId, movie.programStartTimeInMs));
        // Once the reminder is gone from the account, the plain bell must be shown.
        assertEquals(R.drawable.ic_alarm_dark, shadowOf(bell.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void episodePageFollowsTheSeriesWithItsReminderModes() {
        ApiUserFacade users = SignedInUser.withProvider("12");
        Broadcast episode = tomorrowsFirst(b -> b.programType == 300);
        MainActivity activity = Screens.openProgram(episode);
        long series = seriesOf(episode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.program_btn_follow).getVisibility());

        // Order matters. Follow gives NEW_OFF, the switch gives NEW_ON, the all option gives
        // ALL_ON, and follow again gives NOT_FOLLOWED.
        activity.findViewById(R.id.program_btn_follow).performClick();
        waitFor(() -> users.user.getFollowModeForSeries(series) == FollowMode.NEW_OFF);
        activity.findViewById(R.id.program_reminders_switch).performClick();
        waitFor(() -> users.user.getFollowModeForSeries(series) == FollowMode.NEW_ON);
        activity.findViewById(R.id.program_reminders_all).performClick();
        waitFor(() -> users.user.getFollowModeForSeries(series) == FollowMode.ALL_ON);
        activity.findViewById(R.id.program_btn_follow).performClick();
        waitFor(() -> users.user.getFollowModeForSeries(series) == FollowMode.NOT_FOLLOWED);
    }

    private static long seriesOf(Broadcast broadcast) {
        // Only programId is set on the request model.
        ProgramModel asked = new ProgramModel();
        asked.programId = broadcast.programId;
        AtomicReference<ProgramModel> info = new AtomicReference<>();
        // The callback stores the answer in the reference, and waitFor polls until it is set.
        ApiFacade.getInstance().program.getProgramInfo(asked, info::set, null);
        waitFor(() -> info.get() != null);
        return info.get().programSeriesId;
    }
}
