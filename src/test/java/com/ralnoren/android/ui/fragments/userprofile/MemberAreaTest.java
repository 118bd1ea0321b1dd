/*
 * Runs the member area's email sign-in, registration, Facebook sign-in and logout in MainActivity
 * against the ApiServerRule server. It checks the user type in ApiUserFacade, the fragment on top
 * and the left menu's LOGIN row label. Most flows start from the user area's login_btn through
 * openMemberAreaFromTheUserArea, which waits until MemberFragment shows its email login button.
 * Successful sign-ins and registrations end on WhatsOnFragment. The row label is read by asking
 * the menu adapter for a new row view, so it reflects the adapter's data at that moment.
 */
package com.ralnoren.android.ui.fragments.userprofile;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static com.ralnoren.android.ui.fragments.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.UserType;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.ui.fragments.WhatsOnFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Signing in, registering (also when it fails after the user left) and logging out in the member area (MemberFragment and its children), and the left menu row that follows it. */
@RunWith(RobolectricTestRunner.class)
public class MemberAreaTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void userSignsInWithEmailAndGetsTheirFollowedSeries() {
        ApiUserFacade users = SignedInUser.withProvider("0");
        // The account is registered and given one followed series through the facade, then logged
        // out and set up again with withProvider. The sign-in below must therefore bring back both
        // the registration and the follows from the server.
        users.registerUsingEmail("viewer@example.com", "secret12", null, null);
        waitFor(() -> users.getUser().getType() == UserType.REGISTERED);
        users.user.addSeriesToFollowed(10, FollowMode.ALL_ON);
        waitFor(() -> users.user.getFollowedSeriesCount() == 1);
        users.logout();
        SignedInUser.withProvider("0");

        MainActivity activity = openMemberAreaFromTheUserArea();
        // Before sign-in the row reads "Log in"; after it, the same row reads "My account".
        assertEquals("Log in", loginRowLabel(activity));
        type(activity, R.id.email_field, "viewer@example.com");
        type(activity, R.id.password_field, "secret12");
        activity.findViewById(R.id.login_email_btn).performClick();

        // The followed series come back through the follows list (a GsonRequest) after sign-in.
        waitFor(() -> users.getUser().getType() == UserType.REGISTERED && users.user.getFollowedSeriesCount() == 1);
        assertEquals("viewer@example.com", users.getUser().getEmail());
        // After a successful sign-in the app leaves the member area for What's on.
        assertTrue(top(activity) instanceof WhatsOnFragment);
        assertEquals("My account", loginRowLabel(activity));
    }

    @Test
    public void anonymousUserRegistersWithEmail() {
        ApiUserFacade users = SignedInUser.withProvider("0");
        MainActivity activity = openMemberAreaFromTheUserArea();
        // The register button brings up the registration form; its repeated-password field is the
        // sign that the form is ready to fill.
        activity.findViewById(R.id.member_register_btn).performClick();
        waitFor(() -> activity.findViewById(R.id.password_repeat_field) != null);

        type(activity, R.id.email_field, "new@example.com");
        type(activity, R.id.password_field, "secret12");
        type(activity, R.id.password_repeat_field, "secret12");
        activity.findViewById(R.id.register_email_btn).performClick();

        waitFor(() -> top(activity) instanceof WhatsOnFragment);
        assertEquals(UserType.REGISTERED, users.getUser().getType());
        assertEquals("new@example.com", users.getUser().getEmail());
    }

    @Test
    public void registrationFailingAfterTheUserLeftTheAppIsDropped() {
        SignedInUser.withProvider("0");
        // The activity is built through its own controller, so the test can pause, stop and
        // destroy it while the registration request is still out.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = openMemberAreaFromTheUserArea(main.get());
        activity.findViewById(R.id.member_register_btn).performClick();
        waitFor(() -> activity.findViewById(R.id.password_repeat_field) != null);
        type(activity, R.id.email_field, "new@example.com");
        type(activity, R.id.password_field, "secret12");
        type(activity, R.id.password_repeat_field, "secret12");

        api.server().stop();  // no network
        activity.findViewById(R.id.register_email_btn).performClick();
        main.pause().stop().destroy();  // the user leaves at once
        // One second of wall time is waited, so the failed request can report back after the
        // activity is gone; the user must still be anonymous afterwards.
        long answered = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > answered);  // the failure arrives meanwhile
        // The facade is read through getInstance because nothing from the destroyed activity is
        // used after it is torn down.
        assertEquals(UserType.ANONYMOUS, ApiUserFacade.getInstance().getUser().getType());
    }

    @Test
    public void userSignsInWithFacebook() {
        ApiUserFacade users = SignedInUser.withProvider("0");
        MainActivity activity = openMemberAreaFromTheUserArea();
        // Only the resulting user type and screen are checked; the test sets no Facebook
        // credentials itself.
        activity.findViewById(R.id.authButton).performClick();

        waitFor(() -> top(activity) instanceof WhatsOnFragment);
        assertEquals(UserType.REGISTERED, users.getUser().getType());
    }

    @Test
    public void registeredUserLogsOut() {
        ApiUserFacade users = SignedInUser.withProvider("0");
        users.registerUsingEmail("viewer@example.com", "secret12", null, null);
        waitFor(() -> users.getUser().getType() == UserType.REGISTERED);
        MainActivity activity = SignedInUser.startMain();
        assertEquals("My account", loginRowLabel(activity));
        SignedInUser.tapLeftMenu(activity, LeftMenuItem.LOGIN);
        waitFor(() -> top(activity) instanceof MemberFragment);
        // For a registered user the member area hides its login button.
        assertEquals(View.GONE, activity.findViewById(R.id.member_login_btn).getVisibility());

        activity.findViewById(R.id.member_logout_btn).performClick();

        // The user type is NONE right after the click, with no wait, and LaunchActivity is the
        // next activity started; the menu label catches up later, hence the wait on it.
        assertEquals(UserType.NONE, users.getUser().getType());
        assertEquals(LaunchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> loginRowLabel(activity).equals("Log in"));
    }

    /** The left menu's LOGIN row as the list draws it. */
    private static String loginRowLabel(MainActivity activity) {
        ListView menu = activity.findViewById(R.id.left_navigation_list);
        int row = SignedInUser.leftMenuRow(activity, LeftMenuItem.LOGIN);
        // getView with a null convertView builds a fresh row for the position that leftMenuRow
        // gives for LOGIN.
        return ((TextView) menu.getAdapter().getView(row, null, menu).findViewById(R.id.row_title)).getText().toString();
    }

    /** The user area in the right drawer opens the member area for an anonymous user. */
    private static MainActivity openMemberAreaFromTheUserArea() {
        return openMemberAreaFromTheUserArea(SignedInUser.startMain());
    }

    private static MainActivity openMemberAreaFromTheUserArea(MainActivity activity) {
        activity.findViewById(R.id.login_btn).performClick();
        waitFor(() -> top(activity) instanceof MemberFragment && activity.findViewById(R.id.login_email_btn) != null);
        return activity;
    }

    /**
     * setText fills the field directly, without key events.
     */
    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
