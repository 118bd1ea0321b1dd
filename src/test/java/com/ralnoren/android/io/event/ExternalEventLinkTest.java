/*
 * Sends event-link intents to a running MainActivity through newIntent and checks where each link
 * leads. An external link opens its web page in the web view. An app link starts the first entry
 * that some installed app resolves. A dialog link shows a dialog whose item runs a further link.
 * Every link uses a scheme built from ApplicationProperties.PREFS_FILE_NAME, and its path segments
 * are either percent-encoded text or Base64 of another URI or address.
 */
package com.ralnoren.android.io.event;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.filter.KidsFilterFragment;
import com.ralnoren.android.ui.fragments.program.WebViewFragment;
import com.ralnoren.android.util.ApplicationProperties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** An "external" event link opens its page in the web view; a "dialog" link asks, and its button runs its own link. */
@RunWith(RobolectricTestRunner.class)
public class ExternalEventLinkTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void externalLinkOpensItsPageInWebViewFragment() {
        // The signed-in user is set up before the activity is built, because setup() runs the
        // activity's whole start-up.
        SignedInUser.withProvider("0");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String page = "https://example.com/match-centre";

        // The event-link host EventHelper reads, taken from the code's own name.
        String host = ApplicationProperties.PREFS_FILE_NAME.replace("prefs", ".se");
        // The title segment is percent-encoded, so %20 becomes the space in the expected
        // action-bar title. The address is Base64 with NO_WRAP so that no line break ends up
        // inside the path segment.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(host + "://external/Match%20centre/"
                + Base64.encodeToString(page.getBytes(), Base64.NO_WRAP))));

        // The fragment swap finishes later, so the test waits for it before it looks up the web
        // view inside it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WebViewFragment);
        assertEquals(page, shadowOf((WebView) activity.findViewById(R.id.webview_imdb)).getLastLoadedUrl());
        assertEquals("Match centre", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void appLinkOpensTheFirstEntryAnInstalledAppHandles() {
        SignedInUser.withProvider("0");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Uri web = Uri.parse("https://play.example.com/player");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the fallback web address is given a resolving activity; the player URI resolves to
        // nothing.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With checkActivities on, Robolectric will not start an intent that no activity resolves
        // as though it had a handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // No installed app handles the first entry, the player's own link.
        String host = ApplicationProperties.PREFS_FILE_NAME.replace("prefs", ".se");
        // Each path segment after externalApp is one entry, in order, and each is Base64 of a URI:
        // the app link first, then the web address.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(host + "://externalApp/"
                + Base64.encodeToString("player://live".getBytes(), Base64.NO_WRAP) + "/"
                + Base64.encodeToString(web.toString().getBytes(), Base64.NO_WRAP))));

        // The second entry, the web address, is what gets started, because the first entry has no
        // resolver.
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void dialogLinkShowsDecodedTitlesAndItsButtonRunsItsEvent() {
        SignedInUser.withProvider("0");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String host = ApplicationProperties.PREFS_FILE_NAME.replace("prefs", ".se");
        // The button's action is itself an event link, Base64-encoded so that its colon and
        // slashes stay inside a single path segment.
        String action = Base64.encodeToString((host + "://openMenuItem/kids").getBytes(), Base64.NO_WRAP);
        // The segments are the title, the message, the button label and the encoded action; the
        // first three are percent-encoded text.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(host + "://dialog/Kids%20tonight/Fun%20for%20all/Open%20kids/" + action)));

        // The test reads the dialog as soon as newIntent returns, with no wait.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Kids tonight", dialog.getTitle().toString());
        assertEquals("Open kids", dialog.getItems()[0].toString());
        // Clicking the only item runs the decoded openMenuItem/kids link, and the kids screen
        // replaces the content afterwards.
        dialog.clickOnItem(0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof KidsFilterFragment);
    }
}
