package guide.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ralnoren.android.R;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.wizard.WizardSelectProviderFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the device and its user do around the app in Robolectric: start it from the launcher
 * intent, answer the location permission, give a GPS position, tap a provider, open the activity
 * the app started. Shared by LaunchRunner and the start-up tests.
 */
public final class Device {

    private static final long TIMEOUT_MS = 30_000;

    private Device() {
    }

    public static ActivityController<LaunchActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launcher);
        // The device has its GPS on, as the wizard's location lookup expects.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
    }

    /** The activity the launch screen started, once it has; the launch screen is then closed. */
    public static Intent nextActivity(ActivityController<LaunchActivity> launch) {
        final Intent[] next = new Intent[1];
        waitFor("the launch screen to start the app", () -> (next[0] = shadowOf(launch.get()).getNextStartedActivity()) != null);
        launch.pause().stop().destroy();
        return next[0];
    }

    public static ActivityController<MainActivity> open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static WizardSelectProviderFragment wizard(LaunchActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.launch_fragment);
        return fragment instanceof WizardSelectProviderFragment && fragment.getView() != null
                ? (WizardSelectProviderFragment) fragment : null;
    }

    /**
     * Answers the wizard's location request as a user allowing it (Android pauses the screen for
     * its dialog, hands over the answer and resumes it), then gives the GPS fix: central Stockholm.
     */
    public static void allowLocation(ActivityController<LaunchActivity> launch) {
        LaunchActivity activity = launch.get();
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            // Each request started Android's permission screen; the user answers it.
            while (shadowOf(activity).peekNextStartedActivity() != null
                    && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(shadowOf(activity).peekNextStartedActivity().getAction())) {
                shadowOf(activity).getNextStartedActivity();
            }
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            launch.pause();
            activity.onRequestPermissionsResult(LaunchActivity.REQUEST_LOCATION_PERMISSIONS_CODE,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            launch.resume();
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.3326);
        fix.setLongitude(18.0649);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        locationManager().simulateLocation(fix);
    }

    /** Waits for the wizard's provider rows; the list position of the named one (null: first). */
    public static int waitForProvider(LaunchActivity activity, String label) {
        final int[] position = {-1};
        waitFor("the provider list", () -> (position[0] = providerPosition(activity, label)) >= 0);
        return position[0];
    }

    public static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** First run from launch to the app's start: the wizard with location allowed, first provider. */
    public static Intent firstRun() {
        ActivityController<LaunchActivity> launch = launch();
        waitFor("the wizard", () -> wizard(launch.get()) != null);
        allowLocation(launch);
        tap(list(launch.get(), R.id.launch_fragment), waitForProvider(launch.get(), null));
        return nextActivity(launch);
    }

    private static int providerPosition(LaunchActivity activity, String label) {
        ListView list = list(activity, R.id.launch_fragment);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof WizardSelectProviderFragment.WizardListRow) {
                WizardSelectProviderFragment.WizardListRow row = (WizardSelectProviderFragment.WizardListRow) item;
                if (row.provider != null && (label == null || label.equalsIgnoreCase(row.provider.label))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The list (content_list) of the fragment shown in the container, if any. */
    public static ListView list(AppCompatActivity activity, int containerId) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(containerId);
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.content_list);
    }

    /** Rows of that list, without the list's header and footer views. */
    public static int rows(AppCompatActivity activity, int containerId) {
        ListView list = list(activity, containerId);
        return list == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    public static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }
}
