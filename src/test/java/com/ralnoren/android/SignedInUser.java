package com.ralnoren.android;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** A user as the start-up leaves one (signed in anonymously, provider chosen), and the main screen. */
public final class SignedInUser {

    private SignedInUser() {
    }

    /** Signs in anonymously and picks the provider, as the first-run wizard stores it. */
    public static ApiUserFacade withProvider(String providerId) {
        ApiUserFacade users = ApiUserFacade.getInstance();
        users.loginAnonymous(null, null);
        waitFor(users::hasUser);
        UserInfoData choice = new UserInfoData();
        // Zip and provider are stored together, as the wizard saves them.
        choice.zip = ".";
        choice.providerId = providerId;
        users.user.saveOnServer(choice, null, null);
        // Returns only once the server's answer is on the user, so callers see the chosen
        // provider.
        waitFor(() -> providerId.equals(users.getUser().getProviderId()));
        return users;
    }

    public static MainActivity startMain() {
        // setup() runs create, start, resume and makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the left menu row of the item. */
    public static void tapLeftMenu(MainActivity activity, NavigationDrawerActivity.LeftMenuItem item) {
        // No row view is passed. The position also serves as the item id.
        int row = leftMenuRow(activity, item);
        ((ListView) activity.findViewById(R.id.left_navigation_list)).performItemClick(null, row, row);
    }

    /** The position of the item's row in the left menu. */
    public static int leftMenuRow(MainActivity activity, NavigationDrawerActivity.LeftMenuItem item) {
        ListView menu = activity.findViewById(R.id.left_navigation_list);
        for (int i = 0; i < menu.getCount(); i++) {
            // Matched by id, not by a fixed position, so reordering the menu does not break
            // callers.
            if (((NavigationDrawerActivity.DrawerItem) menu.getItemAtPosition(i)).id == item) {
                return i;
            }
        }
        throw new AssertionError("No menu row for " + item);
    }

    /** Like ApiServerRule.waitFor, but lets the clock run, so view animations (screen enter, drawer slide) end. */
    public static void runAnimations(BooleanSupplier condition) {
        waitFor(() -> {
            // Each round moves the clock 100 ms. With waitFor's 500 rounds, that allows up to 50 s
            // of simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The profile button in the action bar opens the right drawer (the user area). */
    public static View openRightDrawer(MainActivity activity) {
        // The action bar menu may not be built yet, so this waits until the profile item exists.
        runAnimations(() -> activity.toolbar.getMenu().findItem(R.id.menu_profile) != null);
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_profile, 0);
        View drawer = activity.findViewById(R.id.right_drawer);
        slideDrawers(activity, () -> ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer));
        return drawer;
    }

    /** Robolectric draws no frames, and drawers slide in the draw pass (computeScroll): stepped here as drawing does. */
    public static void slideDrawers(MainActivity activity, BooleanSupplier until) {
        View drawers = activity.findViewById(R.id.drawer_layout);
        runAnimations(() -> {
            // One computeScroll per round steps the drawer, as a drawn frame would.
            drawers.computeScroll();
            return until.getAsBoolean();
        });
    }

    /** What the API replacement answers the user for a path (GET with the user's token), read past the app. */
    public static String serverAnswer(ApiServerRule api, String path) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(api.server().baseUrl() + path).openConnection();
            // getUser() is dereferenced, so call this only after a sign-in.
            http.setRequestProperty("token", ApiUserFacade.getInstance().getUser().getToken());
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), UTF_8);
            }
        } catch (IOException e) {
            // HttpURLConnection throws on an error status, so such an answer also fails the test
            // here.
            throw new AssertionError(e);
        }
    }
}
