/*
 * Drives the app's API layer, meaning the user and broadcast facades and the Volley queue, against
 * the in-process replacement server that the rule starts for each test. Each asynchronous call is
 * followed by waitFor, which pumps the main looper until the callback or the changed user state
 * has arrived. The three user tests first sign in anonymously, because their calls need the token
 * that sign-in stores; the timeout test needs no user, and the birthday test only builds a
 * parameter map.
 */
package com.ralnoren.android;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel;
import com.ralnoren.android.api.model.channel.OverviewModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.UserType;
import com.ralnoren.android.api.user.model.Watchlist;
import com.ralnoren.android.ui.fragments.Screens;
import com.ralnoren.android.util.TimeHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own API calls against the replacement in stubs/api. */
@RunWith(RobolectricTestRunner.class)
public class ApiReplacementTest {

    /**
     * Each test gets a fresh server, with the base-URL property set before the test body and
     * cleared after it, so no server state carries over between tests.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void whatsOnShowsTheChosenProvidersChannelsAiringNow() {
        ApiUserFacade users = signInAnonymously();
        UserInfoData choice = new UserInfoData();
        choice.zip = "111";
        choice.providerId = "12";
        users.user.saveOnServer(choice, null, null);
        // With null callbacks, the save can only be observed through the facade's user; the wait
        // ends once the stored provider id has become 12.
        waitFor(() -> "12".equals(users.getUser().getProviderId()));
        // This is the channel selection the server returns with provider 12. It is the set the
        // overview below is expected to show.
        assertEquals("1,2,5,6", users.getUser().getChannelSelection().toCommaSeparatedString());

        long now = System.currentTimeMillis();
        AtomicReference<OverviewModel> overview = new AtomicReference<>();
        // The error callback is null, so a failed request leaves the reference empty and the test
        // fails through waitFor's time limit.
        ApiFacade.getInstance().broadcast.getOverview(now, users.getUser().getProviderId(), overview::set, null);
        waitFor(() -> overview.get() != null);
        List<OverviewModel.Channel> channels = overview.get().getFilteredAndSorted();
        // There are four rows, one for each of the four selected ids asserted above, because the
        // overview keeps only the user's selected channels.
        assertEquals(4, channels.size());
        for (OverviewModel.Channel channel : channels) {
            OverviewModel.Broadcast airing = channel.broadcasts.get(0);
            // The first broadcast of every channel is the one airing at the time given to the
            // request: its start is inclusive and its end exclusive.
            assertTrue(airing.programStartTimeInMs <= now && now < airing.programEndTimeInMs);
            assertEquals(3, channel.broadcasts.size());
        }
    }

    @Test
    public void newUserHasNoProviderAndGetsBackWhatItAddsToTheWatchlist() {
        ApiUserFacade users = signInAnonymously();
        // A new anonymous user has not chosen a provider yet.
        assertNull(users.getUser().getProviderId());

        // The predicate accepts every broadcast, so pick is simply the first of tomorrow's
        // broadcasts; its start must fall exactly on the start of the day one ahead.
        ChannelBroadcastsModel.Broadcast pick = Screens.tomorrowsFirst(b -> true);
        assertEquals(TimeHelper.getStartOfDayInMs(1), pick.programStartTimeInMs);

        users.user.addToWatchlist(pick.programId, pick.programStartTimeInS, pick.programStartTimeInS, -1, 1);
        // Adding has no callback, so the wait watches the alert state that the facade keeps for
        // this program and start time.
        waitFor(() -> users.user.programHasAlert(pick.programId, pick.programStartTimeInS));
        AtomicReference<List<Watchlist>> watchlist = new AtomicReference<>();
        // The list is asserted straight after the call, without waitFor, so this call must deliver
        // its result before returning.
        users.user.getWatchlist(false, watchlist::set, null);
        assertEquals(1, watchlist.get().size());
        // Channel id 1 matches the last argument passed to addToWatchlist above.
        assertEquals(List.of(1), watchlist.get().get(0).channelIds);
    }

    @Test
    public void emailLoginRefusesAWrongPassword() {
        ApiUserFacade users = signInAnonymously();
        // Registering makes the anonymous user a registered one. Its token is kept to show that
        // the failed login below leaves the user unchanged.
        users.registerUsingEmail("viewer@example.com", "secret12", null, null);
        waitFor(() -> users.getUser().getType() == UserType.REGISTERED);
        String token = users.getUser().getToken();

        AtomicBoolean refused = new AtomicBoolean();
        // Only an error callback is given. The test passes once it fires and the token is still
        // the registered user's.
        users.loginUsingEmail("viewer@example.com", "not-the-password", null, error -> refused.set(true));
        waitFor(refused::get);
        assertEquals(token, users.getUser().getToken());
    }

    @Test
    public void timeoutsOfOneRequestLeaveTheNextOneItsRetries() throws VolleyError {
        // Two real requests go on the app's queue with null listeners. Cancelling them at once
        // stops any answer from being delivered, while their retry policies can still be driven by
        // hand.
        Request<String> first = new StringRequest(api.server().baseUrl() + "/v2/meta/series/1", null, null);
        Request<String> second = new StringRequest(api.server().baseUrl() + "/v2/meta/series/2", null, null);
        ApiFacade.getInstance().queue(first);
        ApiFacade.getInstance().queue(second);
        first.cancel();
        second.cancel();
        // Three timeouts use up the first request's retries. If both requests shared one policy or
        // one count, the retry on the second would then throw.
        for (int i = 0; i < 3; i++) {
            first.getRetryPolicy().retry(new TimeoutError());
        }
        // Throws when the second request has no retry left.
        second.getRetryPolicy().retry(new TimeoutError());
    }

    @Test
    public void birthdayInSecondsIsSentAsItsDate() {
        UserInfoData info = new UserInfoData();
        info.birthday = 631195200; // 1990-01-01 12:00 UTC
        // The value is in seconds, and noon UTC falls on the same calendar date in every zone less
        // than twelve hours from UTC.
        assertEquals("1990-01-01", info.toParametersMap().get("birthday"));
    }

    /**
     * The test application clears the facade singletons for each test, so every test starts with
     * no user until this wait sees one.
     */
    private static ApiUserFacade signInAnonymously() {
        ApiUserFacade users = ApiUserFacade.getInstance();
        users.loginAnonymous(null, null);
        waitFor(users::hasUser);
        return users;
    }
}
