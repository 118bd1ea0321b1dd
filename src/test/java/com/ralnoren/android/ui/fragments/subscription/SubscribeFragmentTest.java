/*
 * Opens the subscription page from the left menu before and after the server gives the user's
 * account an ad-free period, checking which of the two panels is visible each time. The change is
 * made on the server and then fetched with refreshUserInfo. The test waits for
 * AdsFacade.areAdsEnabled to turn false before reopening the page, so the second check sees a page
 * built after the switch.
 */
package com.ralnoren.android.ui.fragments.subscription;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.ads.mediation.AdsFacade;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The subscription page shows the inactive panel (with the buy buttons) while ads are on, else the active one. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeFragmentTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void panelFollowsTheAdsSwitchThatAnAdFreeUserTurnsOff() {
        ApiUserFacade users = SignedInUser.withProvider("11");
        MainActivity activity = SignedInUser.startMain();
        openSubscription(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscription_inactive_area).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.subscription_active_area).getVisibility());

        // The user's account becomes ad free; the user info the app fetches turns ads off.
        api.server().setAdFreeUntil(users.getUser().getToken(), System.currentTimeMillis() / 1000 + 30 * 24 * 3600);
        // 30 * 24 * 3600 seconds puts the end of the ad-free period thirty days after now, in the
        // epoch seconds that setAdFreeUntil takes; the refresh is what brings the change to the
        // app.
        users.refreshUserInfo(null, null);
        waitFor(() -> !AdsFacade.areAdsEnabled());

        openSubscription(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscription_active_area).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.subscription_inactive_area).getVisibility());
    }

    private static void openSubscription(MainActivity activity) {
        // The fragment on top before the tap is kept so that the wait requires a different,
        // resumed SubscribeFragment rather than accepting the page already shown.
        Object before = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        SignedInUser.tapLeftMenu(activity, LeftMenuItem.SUBSCRIBE);
        waitFor(() -> {
            Object top = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return top != before && top instanceof SubscribeFragment && ((SubscribeFragment) top).isResumed();
        });
    }
}
