/*
 * Exercises MainActivity's navigation and lifecycle through Robolectric against ApiServerRule,
 * using the SignedInUser and Screens helpers. It covers left-menu rows replacing the root screen,
 * the right drawer and the back key, the sign-in listener after destroy, search and program
 * intents, the restart after an hour away, and the subscription purchase. Most steps change
 * screens later, so the tests use waitFor to check the top fragment in content_frame before taking
 * the next step.
 */
package com.ralnoren.android.ui;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static com.ralnoren.android.SignedInUser.runAnimations;
import static com.ralnoren.android.SignedInUser.slideDrawers;
import static com.ralnoren.android.ui.fragments.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.UserType;
import com.ralnoren.android.marketspecific.Settings;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.SeriesPageFragment;
import com.ralnoren.android.ui.fragments.WhatsOnFragment;
import com.ralnoren.android.ui.fragments.filter.DocsFilterFragment;
import com.ralnoren.android.ui.fragments.filter.EntertainmentFilterFragment;
import com.ralnoren.android.ui.fragments.filter.KidsFilterFragment;
import com.ralnoren.android.ui.fragments.filter.MoviesFilterFragment;
import com.ralnoren.android.ui.fragments.filter.RealityFilterFragment;
import com.ralnoren.android.ui.fragments.filter.SeriesFilterFragment;
import com.ralnoren.android.ui.fragments.filter.SportsFilterFragment;
import com.ralnoren.android.ui.fragments.filter.TopListFragment;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.ui.fragments.program.SearchResultsFragment;
import com.ralnoren.android.ui.fragments.settings.SettingsFragment;
import com.ralnoren.android.ui.fragments.subscription.SubscribeFragment;
import com.ralnoren.android.ui.fragments.userprofile.MemberFragment;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.billing.IabHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void eachLeftMenuRowOpensItsScreenAsNewRoot() {
        // Each test signs in before the activity is built, because building it runs the whole
        // start-up.
        SignedInUser.withProvider("0");
        MainActivity activity = SignedInUser.startMain();
        assertTrue(top(activity) instanceof WhatsOnFragment);
        // Pushing a screen gives the back stack an entry, so the later count of zero shows that
        // each menu tap clears the stack rather than pushing onto it.
        activity.pushFragment(new WhatsOnFragment());

        // Each pair is a menu row and the screen class it must show; WHATSON comes last so the
        // loop ends back on the start screen that the next steps expect.
        Object[][] screens = {
                {LeftMenuItem.MOVIES, MoviesFilterFragment.class},
                {LeftMenuItem.MOVIES_TOPLIST, TopListFragment.class},
                {LeftMenuItem.SPORTS, SportsFilterFragment.class},
                {LeftMenuItem.SERIES, SeriesFilterFragment.class},
                {LeftMenuItem.ENTERTAINMENT, EntertainmentFilterFragment.class},
                {LeftMenuItem.KIDS, KidsFilterFragment.class},
                {LeftMenuItem.REALITY, RealityFilterFragment.class},
                {LeftMenuItem.DOCUMENTARIES, DocsFilterFragment.class},
                {LeftMenuItem.SETTINGS, SettingsFragment.class},
                {LeftMenuItem.LOGIN, MemberFragment.class},
                {LeftMenuItem.SUBSCRIBE, SubscribeFragment.class},
                {LeftMenuItem.WHATSON, WhatsOnFragment.class},
        };
        for (Object[] screen : screens) {
            SignedInUser.tapLeftMenu(activity, (LeftMenuItem) screen[0]);
            // isResumed is awaited as well, so each screen's transaction has finished before the
            // next tap.
            waitFor(() -> ((Class<?>) screen[1]).isInstance(top(activity)) && top(activity).isResumed());
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        }

        // CONTACTUS has no screen: no row, and an event link naming it changes nothing.
        activity.clickedMenu(LeftMenuItem.CONTACTUS);
        // Idling runs all pending main-looper work, so any screen change the call had queued would
        // have happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof WhatsOnFragment);

        // A list screen fills in with the replacement's data once its enter animation has ended.
        SignedInUser.tapLeftMenu(activity, LeftMenuItem.MOVIES);
        waitFor(() -> top(activity) instanceof MoviesFilterFragment);
        ListView list = activity.findViewById(R.id.content_list);
        // runAnimations advances the held-back animation until the condition holds.
        runAnimations(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // Back at a root screen leaves the app.
        activity.onBackPressed();
        // After a menu tap the back stack is empty, so back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profileButtonOpensTheRightDrawerWithTheWatchlistAndBackClosesIt() {
        ApiUserFacade users = SignedInUser.withProvider("0");
        users.user.addSeriesToFollowed(10, FollowMode.ALL_ON);  // its coming episodes fill the watchlist
        // The follow is confirmed in the background, so the count is awaited before the activity
        // starts and loads the watchlist.
        waitFor(() -> users.user.getFollowedSeriesCount() == 1);
        MainActivity activity = SignedInUser.startMain();
        List<String> events = new ArrayList<>();
        // The receiver records the internal-event strings the activity broadcasts locally; this is
        // how the test observes the drawer opening and closing.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra(AbstractBaseFragment.INTERNAL_EVENT_KEY));
            }
        }, new IntentFilter(AbstractBaseFragment.INTERNAL_BROADCAST));

        View drawer = SignedInUser.openRightDrawer(activity);
        // slideDrawers advances the drawer slide until the opened event has been recorded.
        slideDrawers(activity, () -> events.contains("RIGHT_MENU_OPENED"));
        RecyclerView watchlist = drawer.findViewById(R.id.content_list);
        waitFor(() -> watchlist.getAdapter().getItemCount() > 1);

        // Back closes the drawer first.
        activity.onBackPressed();
        slideDrawers(activity, () -> events.contains("RIGHT_MENU_CLOSED"));
        // The activity stays alive because back was spent on closing the drawer.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aClosedMainScreensLeftMenuNoLongerFollowsSignIn() {
        ApiUserFacade users = SignedInUser.withProvider("0");
        // The controller is kept so the activity can be destroyed; the menu view and the LOGIN row
        // index are taken first because they are read after destroy.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView menu = controller.get().findViewById(R.id.left_navigation_list);
        int row = SignedInUser.leftMenuRow(controller.get(), LeftMenuItem.LOGIN);
        controller.pause().stop().destroy();

        // Registering turns the user into REGISTERED, the change a live menu would follow.
        users.registerUsingEmail("viewer@example.com", "secret12", null, null);
        waitFor(() -> users.getUser().getType() == UserType.REGISTERED);
        shadowOf(Looper.getMainLooper()).idle();
        // The destroyed activity's LOGIN row still reads Log in, so it received no sign-in change.
        assertEquals("Log in", ((TextView) menu.getAdapter().getView(row, null, menu).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void searchIntentInTheRunningActivityOpensResultsForItsQuery() {
        SignedInUser.withProvider("0");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // as ProgramFragment asks for a person's name; the activity is singleTop
        controller.newIntent(new Intent(activity, MainActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchResultsFragment.SEARCH_QUERY, "Lisa Dahl"));
        waitFor(() -> top(activity) instanceof SearchResultsFragment);
        Bundle state = new Bundle();
        // The query is read back through the fragment's saved state, where it is stored under
        // SEARCH_QUERY.
        top(activity).onSaveInstanceState(state);
        assertEquals("Lisa Dahl", state.getString(SearchResultsFragment.SEARCH_QUERY));
    }

    @Test
    public void programExtraAndEventLinkOpenTheirScreens() {
        SignedInUser.withProvider("0");
        ProgramModel program = new ProgramModel();
        program.programId = "101";
        program.programStart = System.currentTimeMillis();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("program", program);
        // The program extra is in the starting intent, so the program page opens during setup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        waitFor(() -> top(activity) instanceof ProgramPageFragment);

        // Back returns to What's on.
        activity.onBackPressed();
        // Back from the program page lands on What's on, so the page was pushed on top of the
        // start screen.
        waitFor(() -> top(activity) instanceof WhatsOnFragment);

        // The event-link host EventHelper reads, taken from the code's own name.
        String host = ApplicationProperties.PREFS_FILE_NAME.replace("prefs", ".se");
        // This link is delivered to the running instance through newIntent and opens series 10.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(host + "://series/10")));
        waitFor(() -> top(activity) instanceof SeriesPageFragment);
    }

    @Test
    public void backAtTheFrontAfterMoreThanAnHourStartsTheSessionAgain() {
        SignedInUser.withProvider("0");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A quick pause and return keeps the activity running.
        controller.pause().stop().restart().resume();
        assertFalse(controller.get().isFinishing());

        controller.pause().stop();
        // Setting last_used_ts to 61 minutes ago, 3660000 ms, places the last use just past the
        // hour named in the test.
        RuntimeEnvironment.getApplication().getSharedPreferences(ApplicationProperties.PREFS_FILE_NAME, Context.MODE_PRIVATE)
                .edit().putLong("last_used_ts", System.currentTimeMillis() - 61 * 60 * 1000).commit();
        controller.restart().resume();
        // On that resume the activity starts LaunchActivity and finishes itself.
        assertEquals(LaunchActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void subscriptionPurchaseEndsUnpaidUnlessTheStoreHasIt() {
        SignedInUser.withProvider("0");
        // Billing is marked available before the activity starts.
        Settings.setBillingAvailable(true);
        MainActivity activity = SignedInUser.startMain();
        SignedInUser.tapLeftMenu(activity, LeftMenuItem.SUBSCRIBE);
        waitFor(() -> top(activity) instanceof SubscribeFragment && top(activity).isResumed());

        View monthly = activity.findViewById(R.id.subscription_button_monthly);
        monthly.performClick();
        // The button stays disabled while the purchase runs and is enabled again when it ends.
        assertFalse(monthly.isEnabled());
        waitFor(monthly::isEnabled);
        // With no owned SKU, the purchase ends without the ad-free flag.
        assertFalse(ApplicationProperties.isAdFreeSubscriber(activity));

        // Marking the monthly SKU as owned makes the next click end in a paid state, which shows
        // the active area.
        IabHelper.setOwnedSkuForTest("sub.adfree.monthly");
        monthly.performClick();
        waitFor(() -> ApplicationProperties.isAdFreeSubscriber(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscription_active_area).getVisibility());
    }
}
