package guide.host;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.ui.MainActivity;

import guide.api.GuideApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app in Robolectric against the API replacement, launching it
 * twice from the launcher intent (a first run through the provider wizard, then a second launch)
 * and printing the title and rows of each screen reached. Not a test (surefire's default includes
 * skip it): run with -Dtest=LaunchRunner; -Dlaunch.provider=LABEL picks that provider in the
 * wizard instead of the first.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRunner {

    @Test
    public void run() throws Exception {
        GuideApiServer server = new GuideApiServer(0);
        System.setProperty(ApiFacade.API_BASE_URL_PROPERTY, server.baseUrl());
        System.out.println("API replacement at " + server.baseUrl());
        try {
            launch(1);
            launch(2);
        } finally {
            server.stop();
        }
    }

    private static void launch(int number) {
        System.out.println();
        System.out.println("=== Launch " + number);
        ActivityController<LaunchActivity> launch = Device.launch();
        LaunchActivity activity = launch.get();
        Device.waitFor("the app to start", () -> shadowOf(activity).peekNextStartedActivity() != null
                || Device.wizard(activity) != null || Device.shownDialog() != null);
        failOnDialog();
        if (Device.wizard(activity) != null) {
            Device.allowLocation(launch);
            System.out.println("(location permission granted, device position: Stockholm)");
            int position = Device.waitForProvider(activity, System.getProperty("launch.provider"));
            printScreen(activity, R.id.launch_fragment);
            ListView list = Device.list(activity, R.id.launch_fragment);
            System.out.println("(provider picked: " + texts(list.getAdapter().getView(position, null, list)) + ")");
            Device.tap(list, position);
            Device.waitFor("the app to start", () -> shadowOf(activity).peekNextStartedActivity() != null || Device.shownDialog() != null);
            failOnDialog();
        }
        Intent next = Device.nextActivity(launch);

        ActivityController<MainActivity> main = Device.open(next);
        Device.waitFor("What's on", () -> Device.rows(main.get(), R.id.content_frame) > 0);
        printScreen(main.get(), R.id.content_frame);
        main.pause().stop().destroy();
    }

    private static void failOnDialog() {
        AlertDialog dialog = Device.shownDialog();
        if (dialog != null) {
            fail("the app shows: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }

    private static void printScreen(AppCompatActivity activity, int containerId) {
        System.out.println();
        System.out.println("[" + activity.getSupportActionBar().getTitle() + "]");
        ListView list = Device.list(activity, containerId);
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            String row = texts(list.getAdapter().getView(i, null, list));
            System.out.println("  " + (row.isEmpty() ? "(ad)" : row));
        }
    }

    private static String texts(View row) {
        List<String> texts = new ArrayList<>();
        collectTexts(row, texts);
        return String.join(" | ", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim().replace('\n', ' ');
            if (!text.isEmpty()) texts.add(text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
