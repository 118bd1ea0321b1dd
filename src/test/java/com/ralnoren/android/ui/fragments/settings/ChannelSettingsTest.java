/*
 * Drives MainActivity under Robolectric through the channel settings screens and checks both the
 * rows on screen and the selected_channels string that the ApiServerRule server stores for the
 * user. Most tests set up a user with provider "11", whose five channels show in a fixed order.
 * They then move through the left menu, toolbar or back button and act on rows or buttons. After
 * that they poll the server's selection and read What's on's rows through guideChannels. The
 * helpers names and checked read bound view holders, so they rely on shownChannels having waited
 * for every row. One test only parses a User built from JSON.
 */
package com.ralnoren.android.ui.fragments.settings;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static com.ralnoren.android.SignedInUser.runAnimations;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.model.channel.OverviewModel;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.User;
import com.ralnoren.android.api.user.model.UserType;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.ui.fragments.Screens;
import com.ralnoren.android.ui.fragments.WhatsOnFragment;
import com.ralnoren.android.ui.fragments.wizard.WizardSelectProviderFragment.WizardListRow;
import com.ralnoren.android.ui.widget.recyclerview.ItemTouchHelperAdapter;
import com.ralnoren.android.ui.widget.recyclerview.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The user's channels: their order (Settings) with their logos and which ones (all channels), and the guide after; the provider screen. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSettingsTest {

    /**
     * The rule's server answers the app's calls in each test; serverUser reads its /user-v5/info
     * answer through this field, which is why serverSelection and serverUser are instance methods
     * while the view helpers are static.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void draggedChannelOrderIsSavedOnLeavingAndTheGuideFollowsIt() {
        SignedInUser.withProvider("11");
        MainActivity activity = SignedInUser.startMain();
        SignedInUser.tapLeftMenu(activity, LeftMenuItem.SETTINGS);
        // Five rows are expected because the provider's five channels are the selection before any
        // change, as the "1,2,3,4,5" checked in the next test shows.
        RecyclerView list = shownChannels(activity, 5);
        assertEquals(List.of("Kanal Ett", "Kanal Två", "Sport Direkt", "Film Plus", "Barn & Familj"), names(list));
        // No logo can be fetched here: each row shows the code's placeholder.
        for (int i = 0; i < 5; i++) {
            ImageView logo = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.channel_logo);
            // The condition compares the resource the drawable was created from with
            // ic_channel_default, so a row still without a drawable, or with another image, keeps
            // the wait going.
            runAnimations(() -> logo.getDrawable() != null && shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.ic_channel_default);
        }

        // The first channel dragged down two rows
        new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter) list.getAdapter())
                .onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        // The move goes through the same callback a drag uses, so the adapter reorders without
        // touch events: moving position 0 to 2 gives Kanal Två, Sport Direkt, Kanal Ett, Film
        // Plus, Barn & Familj, which is the "2,3,1,4,5" expected after leaving.
        runAnimations(() -> names(list).get(2).equals("Kanal Ett"));

        // Nothing is saved until the settings screen is left, so the server check comes only after
        // switching to What's on, and it is polled rather than asserted at once.
        SignedInUser.tapLeftMenu(activity, LeftMenuItem.WHATSON);
        waitFor(() -> serverSelection().equals("2,3,1,4,5"));
        // guideChannels keeps only NORMAL_ROW channel rows, so the guide must list exactly the
        // dragged order.
        assertEquals(List.of(2, 3, 1, 4, 5), guideChannels(activity));
    }

    @Test
    public void leavingTheChannelOrderBeforeItHasLoadedKeepsTheChannels() {
        SignedInUser.withProvider("11");
        MainActivity activity = SignedInUser.startMain();
        SignedInUser.tapLeftMenu(activity, LeftMenuItem.SETTINGS);
        // Running the pending transaction attaches the settings screen at once, before its channel
        // list has arrived, so leaving next tests that an unloaded, empty list is not saved over
        // the selection.
        activity.getSupportFragmentManager().executePendingTransactions();  // open, its channel list not arrived yet
        SignedInUser.tapLeftMenu(activity, LeftMenuItem.WHATSON);
        activity.getSupportFragmentManager().executePendingTransactions();

        assertEquals(List.of(1, 2, 3, 4, 5), guideChannels(activity));
        assertEquals("1,2,3,4,5", serverSelection());
    }

    @Test
    public void channelsPickedInTheFullListAreTheOnesTheGuideShows() {
        ApiUserFacade users = SignedInUser.withProvider("11");
        // Storing channel 1 alone before start makes the order screen open with one row, which
        // openAllChannels(1) waits for; the full list still has all five rows with only the first
        // checked.
        users.updateChannelOrder(new String[] {"1"});
        MainActivity activity = openAllChannels(1);
        RecyclerView list = shownChannels(activity, 5);
        assertEquals(List.of(true, false, false, false, false), checked(list));

        // Each button's effect is awaited through the checkbox states, since the rows are redrawn
        // after the click.
        activity.findViewById(R.id.btn_select_all).performClick();
        runAnimations(() -> checked(list).equals(List.of(true, true, true, true, true)));
        activity.findViewById(R.id.btn_select_none).performClick();
        runAnimations(() -> checked(list).equals(List.of(false, false, false, false, false)));
        // Tapping row 4 and then row 1 checks Barn & Familj and Kanal Två; the saved "2,5" follows
        // list order, not tap order.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        activity.onBackPressed();  // back to the channel order, the choice saved
        waitFor(() -> serverSelection().equals("2,5"));
        // Back on the order screen only the two picked channels remain as rows.
        assertEquals(List.of("Kanal Två", "Barn & Familj"), names(shownChannels(activity, 2)));
        SignedInUser.tapLeftMenu(activity, LeftMenuItem.WHATSON);
        assertEquals(List.of(2, 5), guideChannels(activity));
    }

    @Test
    public void noChannelPickedKeepsTheFirstListed() {
        SignedInUser.withProvider("11");
        MainActivity activity = openAllChannels(5);
        shownChannels(activity, 5);
        // With every box cleared, leaving stores "1", the first channel listed, so the stored
        // selection does not end up empty.
        activity.findViewById(R.id.btn_select_none).performClick();

        activity.onBackPressed();
        waitFor(() -> serverSelection().equals("1"));
    }

    @Test
    public void aProviderWithoutAChannelListEndsTheLoadingWithTheError() {
        ApiUserFacade users = ApiUserFacade.getInstance();
        users.loginAnonymous(null, null);
        waitFor(users::hasUser);  // no provider: the guide has no channels for it and opens the settings
        MainActivity activity = SignedInUser.startMain();
        // Both conditions are needed: the settings fragment on top and its loading view gone,
        // which shows that the failed channel request ended the loading; the settings_error toast
        // is the trace of that failure.
        waitFor(() -> Screens.top(activity) instanceof SettingsFragment
                && activity.findViewById(R.id.settings_loading).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.settings_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providerPickedAfterTappingASegmentHeaderIsSavedWithoutAStoredPostalCode() {
        ApiUserFacade users = ApiUserFacade.getInstance();
        users.loginAnonymous(null, null);
        waitFor(users::hasUser);
        UserInfoData choice = new UserInfoData();
        choice.providerId = "11";  // and no postal code
        // Only providerId is set on the saved data, so the user record gets a provider but no
        // postal code.
        users.user.saveOnServer(choice, null, null);
        waitFor(() -> "11".equals(users.getUser().getProviderId()));
        MainActivity activity = SignedInUser.startMain();
        activity.pushFragment(new SettingsProviderFragment());  // nothing opens it while providers are off
        ListView list = Screens.waitForTop(activity, SettingsProviderFragment.class).getView().findViewById(R.id.content_list);
        assertEquals(null, ((WizardListRow) list.getItemAtPosition(0)).provider);  // the segment header

        // Row 0 is the segment header, with a null provider; the tap on row 1 then picks the
        // provider that the server reports as "all".
        Screens.tapRow(activity, 0);
        Screens.tapRow(activity, 1);
        waitFor(() -> serverUser("provider_id").equals("all"));
        // With no stored postal code, "." is what reaches the server as zip_code, and the server
        // returns it unchanged.
        assertEquals(".", serverUser("zip_code"));
    }

    /**
     * Waits for the order screen to show usersChannels rows before opening the full list through
     * the toolbar's add-channel action. The full list counts as open once btn_select_all exists;
     * later shownChannels calls then find that list under the same view id.
     */
    private static MainActivity openAllChannels(int usersChannels) {
        MainActivity activity = SignedInUser.startMain();
        SignedInUser.tapLeftMenu(activity, LeftMenuItem.SETTINGS);
        shownChannels(activity, usersChannels);
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_add_channel, 0);
        runAnimations(() -> activity.findViewById(R.id.btn_select_all) != null);
        return activity;
    }

    /** The channel list on screen once it has its rows. */
    private static RecyclerView shownChannels(MainActivity activity, int count) {
        // The condition fails while the list is missing, hidden or has a different number of
        // children, so on return the list on top has exactly count rows laid out.
        runAnimations(() -> {
            RecyclerView list = activity.findViewById(R.id.settings_channels_list);
            return list != null && list.getVisibility() == View.VISIBLE && list.getChildCount() == count;
        });
        return activity.findViewById(R.id.settings_channels_list);
    }

    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // findViewHolderForAdapterPosition gives null for a position without a bound holder, so
        // this loop needs every row on screen, as shownChannels ensures; checked reads the rows
        // the same way.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.channel_name)).getText().toString());
        }
        return out;
    }

    private static List<Boolean> checked(RecyclerView list) {
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((CheckBox) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.channel_checkbox)).isChecked());
        }
        return out;
    }

    @Test
    public void aSelectionSentWithSpacesIsReadAndAnUnreadableEntrySkipped() throws JSONException {
        // The stored selected_channels holds spaces and a non-numeric "x"; the expected "1,3,5"
        // shows that entries are trimmed and the unreadable one is dropped without losing the
        // rest.
        User user = new User(UserType.ANONYMOUS, "token", new JSONObject().put("selected_channels", "1, 3,x, 5"));
        assertEquals("1,3,5", user.getChannelSelection().toCommaSeparatedString());
    }

    /** The channels of What's on's rows, once it shows them. */
    private static List<Integer> guideChannels(MainActivity activity) {
        List<Integer> out = new ArrayList<>();
        // The list is cleared on each poll, so a retry never keeps rows from an earlier partial
        // read. Only a visible ListView under a WhatsOnFragment in content_frame counts, and an
        // empty result keeps the wait going.
        runAnimations(() -> {
            out.clear();
            Object top = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            ListView list = activity.findViewById(R.id.content_list);
            if (top instanceof WhatsOnFragment && list != null && list.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < list.getCount(); i++) {
                    Object row = list.getItemAtPosition(i);
                    if (row instanceof OverviewModel.Channel && ((OverviewModel.Channel) row).rowType == RowType.NORMAL_ROW) {
                        out.add(((OverviewModel.Channel) row).channelId);
                    }
                }
            }
            return !out.isEmpty();
        });
        return out;
    }

    /** The selection the replacement keeps for the user. */
    private String serverSelection() {
        return serverUser("selected_channels");
    }

    /** A field of the user as the replacement keeps it. */
    private String serverUser(String key) {
        try {
            // Every read fetches /user-v5/info afresh, so polling through waitFor sees each new
            // save; a key missing from the answer turns the JSONException into a test failure.
            return new JSONObject(SignedInUser.serverAnswer(api, "/user-v5/info")).getString(key);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
