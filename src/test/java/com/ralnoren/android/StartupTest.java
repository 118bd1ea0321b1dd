/*
 * Runs the app's start-up the way a user meets it on a device: from the launch screen, through the
 * first-run wizard, to What's on, against the replacement server the rule starts for each test.
 * Device steps the activities, taps rows and waits on the main looper. Tests about later launches
 * first call Device.firstRun. API failures are produced by stopping the server, and in one test a
 * new server is started on the same port. Ad behaviour is judged from the MoPub log tag through
 * interstitialRequested, and from AdsFacade.
 */
package com.ralnoren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.mopub.common.MoPub;
import com.ralnoren.android.ads.mediation.AdsFacade;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.model.channel.OverviewModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.wizard.WizardSelectProviderFragment.WizardListRow;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.billing.IabHelper;

import guide.api.GuideApiServer;
import guide.host.Device;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Each test has its own server, so a test may stop it without affecting the next one.
     */
    @Rule
    public ApiServerRule api = new ApiServerRule();

    @Test
    public void firstRunSavesTheWizardsProviderAndOpensWhatsOn() {
        ActivityController<LaunchActivity> launch = Device.launch();
        Device.waitFor("the wizard", () -> Device.wizard(launch.get()) != null);
        // Granting location lets the wizard go on to list providers for the device's position.
        Device.allowLocation(launch);
        // waitForProvider returns the position of a provider row. The row's id is read before the
        // tap, because the tap finishes the wizard.
        int position = Device.waitForProvider(launch.get(), null);
        ListView providers = Device.list(launch.get(), R.id.launch_fragment);
        String providerId = ((WizardListRow) providers.getItemAtPosition(position)).provider.providerId;
        Device.tap(providers, position);

        // The activity the launch screen started next is opened as the main screen; by this point
        // the chosen provider must already be stored on the user.
        MainActivity main = Device.open(Device.nextActivity(launch)).get();
        assertEquals(providerId, ApiUserFacade.getInstance().getUser().getProviderId());
        Device.waitFor("What's on", () -> Device.rows(main, R.id.content_frame) > 0);
        ListView whatsOn = Device.list(main, R.id.content_frame);
        // The header views are skipped so the position points at the first channel row.
        OverviewModel.Channel first = (OverviewModel.Channel) whatsOn.getItemAtPosition(whatsOn.getHeaderViewsCount());
        assertEquals("Kanal Ett", first.channelName);
        assertFalse(first.broadcasts.isEmpty());
    }

    @Test
    public void gpsTurnedOnFromTheWizardsDialogFillsThePostalCode() {
        // The shadow of the real location service lets the test switch the GPS provider off and
        // back on while the wizard runs.
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);  // a device with its GPS off
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        Device.waitFor("the wizard", () -> Device.wizard(launch.get()) != null);
        Device.allowLocation(launch);
        Device.waitFor("the GPS dialog", () -> Device.shownDialog() != null);
        Device.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's activity start be recorded before the next started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(launch.get()).getNextStartedActivity().getAction());

        // Switching GPS on before allowing location again stands for the user having enabled it in
        // the settings screen.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Device.allowLocation(launch);  // back in the wizard (paused and resumed), the device gives its position
        Device.waitForProvider(launch.get(), null);
        // The postal code field is filled from the device's position; the expected value is the
        // same code the API test saves together with provider 12.
        assertEquals("111", ((EditText) launch.get().findViewById(R.id.wizard_list_postalcode_edittext)).getText().toString());
    }

    @Test
    public void secondLaunchGoesStraightToWhatsOnAfterTheInterstitial() {
        Device.firstRun();
        // A first run alone requests no interstitial. Only the second launch asks for one before
        // What's on.
        assertFalse(interstitialRequested());

        MainActivity main = Device.open(Device.nextActivity(Device.launch())).get();
        assertTrue(interstitialRequested());
        Device.waitFor("What's on", () -> Device.rows(main, R.id.content_frame) > 0);
    }

    @Test
    public void connectionErrorDialogRetriesTheSignInOnceTheApiIsBack() throws Exception {
        // With the server stopped, the anonymous sign-in fails, so the launch screen shows its
        // connection error dialog and stores no user.
        api.server().stop();
        ActivityController<LaunchActivity> launch = Device.launch();
        Device.waitFor("the error dialog", () -> Device.shownDialog() != null);
        AlertDialog dialog = Device.shownDialog();
        assertEquals(launch.get().getString(R.string.dialog_connection_error_title), shadowOf(dialog).getTitle().toString());
        assertFalse(ApiUserFacade.getInstance().hasUser());

        // The new server listens on the port the property still names. The app's base URL is
        // unchanged, so the retry reaches this server.
        GuideApiServer back = new GuideApiServer(URI.create(System.getProperty(ApiFacade.API_BASE_URL_PROPERTY)).getPort());
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Device.waitFor("the wizard", () -> Device.wizard(launch.get()) != null);
            assertTrue(ApiUserFacade.getInstance().hasUser());
        } finally {
            // The rule stops only its own server, so this second one is stopped here.
            back.stop();
        }
    }

    @Test
    public void storedSubscriptionKeepsTheInterstitialOffWithoutBilling() {
        Device.firstRun();
        Context app = RuntimeEnvironment.getApplication();
        ApplicationProperties.setAdfreeSubscriber(app, true);
        // Billing is reported as unavailable, so ads must stay off on the stored flag alone.
        IabHelper.setServiceAvailableForTest(false);

        // Only the start of the main screen is awaited, because what is asserted is decided during
        // the launch.
        Device.nextActivity(Device.launch());
        assertFalse(AdsFacade.areAdsEnabled());
        assertFalse(interstitialRequested());
    }

    @Test
    public void serversAdFreeDateTurnsTheInterstitialOff() {
        ActivityController<LaunchActivity> launch = Device.launch();
        Device.waitFor("the wizard", () -> Device.wizard(launch.get()) != null);
        // 86400 seconds is one day, so the user is ad-free until this time tomorrow. It is set on
        // the server for the current token while the wizard is still open.
        api.server().setAdFreeUntil(ApiUserFacade.getInstance().getUser().getToken(), System.currentTimeMillis() / 1000 + 86400);
        Device.allowLocation(launch);
        Device.tap(Device.list(launch.get(), R.id.launch_fragment), Device.waitForProvider(launch.get(), null));
        // The first run ends here. The second launch below is the one whose interstitial is
        // checked.
        Device.nextActivity(launch);

        Device.nextActivity(Device.launch());
        assertFalse(AdsFacade.areAdsEnabled());
        assertFalse(interstitialRequested());
    }

    @Test
    public void secondLaunchRefreshesTheStoredUserAndFailsWithoutTheApi() {
        Device.firstRun();
        // Because the date is set after the first run, the app can only learn of it by refreshing
        // the stored user on the next launch.
        api.server().setAdFreeUntil(ApiUserFacade.getInstance().getUser().getToken(), System.currentTimeMillis() / 1000 + 86400);

        Device.nextActivity(Device.launch());
        assertTrue(ApiUserFacade.getInstance().getUser().isAdFree());
        assertFalse(interstitialRequested());

        // On a third launch with the server gone, the stored user is not enough to start: the
        // connection error is shown.
        api.server().stop();
        ActivityController<LaunchActivity> launch = Device.launch();
        Device.waitFor("the error dialog", () -> Device.shownDialog() != null);
        assertEquals(launch.get().getString(R.string.dialog_connection_error_title), shadowOf(Device.shownDialog()).getTitle().toString());
    }

    @Test
    public void startUpKeepsTheServersOnlyChannelWhenNoChannelOrderIsStored() {
        Device.firstRun();
        ApiUserFacade users = ApiUserFacade.getInstance();
        UserInfoData oneChannel = new UserInfoData();
        oneChannel.selectedChannels = "1";
        AtomicBoolean saved = new AtomicBoolean();
        users.user.saveOnServer(oneChannel, response -> saved.set(true), null);
        Device.waitFor("the selection saved", saved::get);
        // The channel order stored on the device and the appV3 key are removed, so start-up has no
        // stored order to restore and has to rely on the server's selection.
        RuntimeEnvironment.getApplication().getSharedPreferences(ApplicationProperties.PREFS_FILE_NAME, Context.MODE_PRIVATE)
                .edit().remove("orderedChannels").remove("appV3").commit();

        Device.nextActivity(Device.launch());
        // After start-up the selection is still the one channel saved on the server above.
        assertEquals("1", users.getUser().getChannelSelection().toCommaSeparatedString());
    }

    @Test
    public void wizardStopsTheGpsWhenTheLastKnownPositionAnswersFirst() {
        Context app = RuntimeEnvironment.getApplication();
        // The permission is granted in advance, so the wizard asks for a position without a
        // permission step, and the test never calls allowLocation.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(59.3326);
        last.setLongitude(18.0649);
        // A last known position is set for GPS, but no live fix is ever delivered.
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);

        ActivityController<LaunchActivity> launch = Device.launch();
        Device.waitForProvider(launch.get(), null); // after the five seconds without a fix
        // No location listener may stay registered once the provider list is shown.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void adSdkStillStartingStartsTheAppOnceAndNothingAfterBack() throws Exception {
        Device.firstRun();
        // The ad SDK is not up within the launch screen's two seconds of waiting for it.
        Field sdkUp = MoPub.class.getDeclaredField("sdkInitialized");
        sdkUp.setAccessible(true);
        // The field is private and static, so it is set by reflection on null; false makes the SDK
        // appear not yet initialised.
        sdkUp.set(null, false);

        ActivityController<LaunchActivity> launch = Device.launch();
        Device.waitFor("the app's start", () -> shadowOf(launch.get()).getNextStartedActivity() != null);
        // The wait above consumed the recorded start. After sixteen more seconds of clock, a
        // second start from a delayed callback would show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(shadowOf(launch.get()).getNextStartedActivity());
        launch.pause().stop().destroy();

        // Back while the launch screen still waits: nothing starts after the user has left.
        ShadowLog.clear();
        ActivityController<LaunchActivity> left = Device.launch();
        // The log line shows that the launch screen has begun waiting for the SDK, so back is
        // pressed during that wait and not before it.
        Device.waitFor("the wait for the ad SDK", () -> ShadowLog.getLogsForTag("TV24App").stream()
                .anyMatch(log -> log.msg.contains("Waiting for init of MoPub SDK")));
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // The clock runs past any wait still pending, and nothing may be started for an activity
        // that has already been destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    private static boolean interstitialRequested() {
        // The check reads the whole log kept for the test, so it covers everything logged since
        // the start or since the last ShadowLog.clear.
        return ShadowLog.getLogsForTag("MoPub").stream().anyMatch(log -> log.msg.startsWith("Interstitial"));
    }
}
