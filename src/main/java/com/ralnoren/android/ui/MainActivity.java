/*
 * Hosts the app's screens as a back stack of fragments in content_frame, with a left menu of
 * sections and the user area in the right drawer. onCreate fills the menu and, on a fresh start
 * only, adds the root screen and then acts on the launching intent; onNewIntent does the same for
 * later intents on top of the current stack. Drawer opens and closes are broadcast in-process so
 * fragments can react, and a push asked for while the right drawer is open waits until it has
 * closed. The activity also runs the subscription purchase and sends the user back through the
 * launch screen after a long absence.
 */
package com.ralnoren.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnoren.android.R;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.UserEvent;
import com.ralnoren.android.api.user.model.UserType;
import com.ralnoren.android.io.event.Event;
import com.ralnoren.android.marketspecific.Settings;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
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
import com.ralnoren.android.ui.fragments.userprofile.UserAreaParentFragment;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.EventHelper;
import com.ralnoren.android.util.billing.IabHelper;
import com.ralnoren.android.util.billing.IabResult;
import com.ralnoren.android.util.billing.Purchase;

import java.util.ArrayList;

/**
 * The main screen: hosts every fragment screen in content_frame, the left menu and the user area
 * in the right drawer. Started by LaunchActivity (optionally with a "program" extra), with
 * ACTION_SEARCH and a "query" extra, or with an event link as intent data.
 */
public class MainActivity extends NavigationDrawerActivity implements AbstractBaseFragment.OnFragmentChangeListener {

    /**
     * Told the outcome of startSubscriptionPurchaseFlow: success for a completed purchase, error
     * when billing is unavailable, setup fails or the purchase does not succeed.
     */
    public interface PurchaseCompletedListener {
        void success();
        void error();
    }

    /**
     * Request code handed to the store's purchase flow to tag its result.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    // Pushed once the right drawer has closed, see pushFragmentAfterCloseAnimation.
    private AbstractBaseFragment fragmentAfterClose;
    /**
     * Helper of the latest purchase flow; a new flow disposes the previous one and onDestroy
     * disposes the last.
     */
    private IabHelper billingHelper;

    /**
     * The toggle and menu rows are built on every creation, since the views and adapter are new
     * each time; the fragments are added only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toggle ties the drawers to the toolbar button and turns each open or close into an
        // internal broadcast for the fragments.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Any drawer other than right_drawer is reported as the left one.
                sendInternalEvent(drawerView.getId() == R.id.right_drawer
                        ? AbstractBaseFragment.INTERNAL_EVENT.RIGHT_MENU_OPENED
                        : AbstractBaseFragment.INTERNAL_EVENT.LEFT_MENU_OPENED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (drawerView.getId() == R.id.right_drawer) {
                    sendInternalEvent(AbstractBaseFragment.INTERNAL_EVENT.RIGHT_MENU_CLOSED);
                    if (fragmentAfterClose != null) {
                        // The field is cleared before the push so a later close of the drawer does
                        // not push the same fragment again.
                        AbstractBaseFragment fragment = fragmentAfterClose;
                        fragmentAfterClose = null;
                        // Pushed with the slide-in and no title, just as
                        // pushFragmentAfterCloseAnimation does when no drawer is open.
                        pushFragment(fragment, null, true);
                    }
                } else {
                    sendInternalEvent(AbstractBaseFragment.INTERNAL_EVENT.LEFT_MENU_CLOSED);
                }
            }
        };
        // Without registering the toggle as a listener, none of the callbacks above would run.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // Left menu; blank lines separate the groups. CONTACTUS has no screen in the app, so it
        // gets no row.
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.WHATSON, getString(R.string.drawer_whatson), R.color.bar_other));
        drawerAdapter.add(new NavigationDrawerItem());
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.MOVIES, getString(R.string.drawer_movies), R.color.bar_movies));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.MOVIES_TOPLIST, getString(R.string.drawer_movies_toplist), R.color.bar_movies));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.SPORTS, getString(R.string.drawer_sports), R.color.bar_sports));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.SERIES, getString(R.string.drawer_series), R.color.bar_series));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.ENTERTAINMENT, getString(R.string.drawer_entertainment), R.color.bar_entertainment));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.KIDS, getString(R.string.drawer_kids), R.color.bar_kids));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.REALITY, getString(R.string.drawer_reality), R.color.bar_reality));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.DOCUMENTARIES, getString(R.string.drawer_documentaries), R.color.bar_docs));
        drawerAdapter.add(new NavigationDrawerItem());
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.SETTINGS, getString(R.string.drawer_settings), R.color.bar_other));
        // The LOGIN row is relabelled after each sign-in, registration and log-out.
        drawerAdapter.add(new DynamicNavigationDrawerItem(this, new DynamicNavigationDrawerItem.DynamicNavigationListener() {
            @Override
            public void onSocialEvent(UserEvent event, NavigationDrawerItem item) {
                // Other user events leave the label as it is; after one of these it is read again
                // from the current user type.
                if (UserEvent.isLoginEvent(event) || UserEvent.isRegisterEvent(event) || event == UserEvent.LOGOUT) {
                    item.label = loginRowLabel();
                    // The list redraws only after this call, so without it the new label would not
                    // show.
                    drawerAdapter.notifyDataSetChanged();
                }
            }
        }, LeftMenuItem.LOGIN, loginRowLabel(), R.color.bar_other));
        drawerAdapter.add(new NavigationDrawerItem(LeftMenuItem.SUBSCRIBE, getString(R.string.drawer_subscribe), R.color.bar_other));

        // Clicks go by the row's id, not its position, so reordering rows needs no change here.
        navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DrawerItem item = drawerAdapter.getItem(position);
                // Blank lines have a null id.
                if (item != null && item.id != null) {
                    clickedMenu(item.id);
                }
            }
        });

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            // The right drawer gets the user area once; afterwards only content_frame changes.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.right_drawer, new UserAreaParentFragment())
                    .commit();
            // On a fresh start the back stack is empty and no drawer is open, so openFragment only
            // adds the root screen here.
            openFragment(new WhatsOnFragment());
            // The events below need the root fragment added.
            getSupportFragmentManager().executePendingTransactions();

            // Only a fresh start reads the intent, so a recreated activity does not push the
            // program or run the search a second time.
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns the newest intent, not the one the activity was created
        // with.
        setIntent(intent);
        // The new request goes on top of the current stack; the root screen is kept.
        handleIntent(intent);
    }

    /**
     * Opens what the intent asks for: a program (notification tap), a search, or an event link.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // The three checks are independent, so one intent carrying a program, a search action and
        // an event link acts on all three in turn.
        if (intent.hasExtra("program")) {
            // The extra must hold a ProgramModel; a null value opens nothing.
            ProgramModel program = (ProgramModel) intent.getSerializableExtra("program");
            if (program != null) {
                // The program page takes a list and an index; a single program becomes a list of
                // one at index 0.
                ArrayList<ProgramModel> programs = new ArrayList<>();
                programs.add(program);

                Bundle bundle = new Bundle();
                bundle.putInt(ProgramPageFragment.PROGRAM_CURRENT_INDEX, 0);
                bundle.putSerializable(ProgramPageFragment.PROGRAM_PROGRAMS, programs);

                ProgramPageFragment programFragment = new ProgramPageFragment();
                programFragment.initWithBundle(bundle);
                // Pushed with the slide-in and no title, so back returns to the screen shown
                // before.
                pushFragment(programFragment, null, true);
            }
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // The query is null when the extra is missing and is passed on as is.
            openSearch(intent.getStringExtra(SearchResultsFragment.SEARCH_QUERY));
        }

        // A null event means there is nothing to run.
        Event event = EventHelper.readUrl(intent.getDataString());
        if (event != null) {
            // The event runs in the context of whatever fragment getTopFragment finds in
            // content_frame at this point.
            event.executeWithContext(getTopFragment());
        }
    }

    /**
     * Pushed without a title and with the fade-in, so back from the results returns to the screen
     * the search started from.
     */
    private void openSearch(String query) {
        Bundle bundle = new Bundle();
        bundle.putString(SearchResultsFragment.SEARCH_QUERY, query);

        SearchResultsFragment searchFragment = new SearchResultsFragment();
        searchFragment.initWithBundle(bundle);
        pushFragment(searchFragment);
    }

    /**
     * menu_search comes from the fragments' menus (created after the activity's), so its search
     * view is bound here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Null while no fragment on screen has added the search item.
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        // The instanceof check also fails for a null action view.
        if (searchItem != null && searchItem.getActionView() instanceof SearchView) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Collapsed first so the search field closes before the results screen
                    // appears.
                    searchItem.collapseActionView();
                    openSearch(query);
                    // True marks the query as handled, so the search view fires no search intent
                    // of its own.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // False leaves typing to the search view itself; results open only on submit.
                    return false;
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then asks the top fragment, then pops the stack, and
        // only with an empty stack leaves the activity.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT) || drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeNavigationDrawers();
            return;
        }

        // A fragment may consume back itself, e.g. a web view walking its history.
        AbstractBaseFragment topFragment = getTopFragment();
        // A fragment that returns true has handled back, and the stack stays as it is.
        if (topFragment != null && topFragment.onBackPressed()) {
            return;
        }

        // closeFragment returns false when the root screen shows, since openFragment never puts
        // the root on the back stack.
        if (!closeFragment()) {
            finish();
        }
    }

    /**
     * Back at the front after more than an hour away: the session starts again through the launch
     * screen, as a launch does.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This activity finishes after starting the launch screen, so back from there does not
        // return to the old session.
        if (ApplicationProperties.shouldRestartUserSession(this)) {
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause stores the app's last-use time.
        ApplicationProperties.setAppLastUsed(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A purchase helper still held when the activity goes is disposed here and the field
        // cleared.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }


	/*################################
	########### Left menu ############
	################################*/

    /**
     * Opens the screen of a left menu item as the new root. NONE and CONTACTUS have no screen, so
     * they change nothing.
     */
    public void clickedMenu(LeftMenuItem item) {
        AbstractBaseFragment fragment = null;
        switch (item) {
            case WHATSON:
                fragment = new WhatsOnFragment();
                break;
            case MOVIES:
                fragment = new MoviesFilterFragment();
                break;
            case MOVIES_TOPLIST:
                fragment = new TopListFragment();
                break;
            case SPORTS:
                fragment = new SportsFilterFragment();
                break;
            case SERIES:
                fragment = new SeriesFilterFragment();
                break;
            case ENTERTAINMENT:
                fragment = new EntertainmentFilterFragment();
                break;
            case KIDS:
                fragment = new KidsFilterFragment();
                break;
            case REALITY:
                fragment = new RealityFilterFragment();
                break;
            case DOCUMENTARIES:
                fragment = new DocsFilterFragment();
                break;
            case SETTINGS:
                fragment = new SettingsFragment();
                break;
            case LOGIN:
                fragment = new MemberFragment();
                break;
            case SUBSCRIBE:
                fragment = new SubscribeFragment();
                break;
            default:
                break;
        }

        // Each click builds a new fragment, so choosing the section already on screen opens it
        // afresh and clears the stack.
        if (fragment != null) {
            openFragment(fragment);
        }
    }

    // A registered user's row names the member area, where MemberFragment offers the log-out.
    private String loginRowLabel() {
        // Any user type other than REGISTERED gets the login label.
        return getString(ApiUserFacade.getInstance().getUser().getType() == UserType.REGISTERED
                ? R.string.drawer_member : R.string.drawer_login);
    }

    private void sendInternalEvent(AbstractBaseFragment.INTERNAL_EVENT event) {
        Intent intent = new Intent(AbstractBaseFragment.INTERNAL_BROADCAST);
        // The event travels as its enum name, so receivers of INTERNAL_BROADCAST compare names,
        // not enum values.
        intent.putExtra(AbstractBaseFragment.INTERNAL_EVENT_KEY, event.toString());
        // The local broadcast stays inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


	/*################################
	######### Fragment stack #########
	################################*/

    private AbstractBaseFragment getTopFragment() {
        // Null before the first screen is added; the cast expects every fragment in content_frame
        // to be an AbstractBaseFragment.
        return (AbstractBaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Override
    public void pushFragment(AbstractBaseFragment fragment) {
        // Plain pushes use the fade-in, not the slide-in.
        pushFragment(fragment, null, false);
    }

    @Override
    public void pushFragment(AbstractBaseFragment fragment, String title) {
        pushFragment(fragment, title, false);
    }

    /**
     * Puts the fragment on top of the stack; back returns to the one below. The enter animation is
     * needed: list screens draw only once it has ended.
     */
    @Override
    public void pushFragment(AbstractBaseFragment fragment, String title, boolean slideInRight) {
        // The title is both the fragment tag and the back-stack name, and null is allowed for
        // both; only enter and exit animations are set, so popping runs without a custom
        // animation.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(slideInRight ? R.anim.slide_in_right : R.anim.launch_fade_in, R.anim.activity_fade_out)
                .replace(R.id.content_frame, fragment, title)
                .addToBackStack(title)
                .commit();
    }

    @Override
    public void pushFragmentAfterCloseAnimation(AbstractBaseFragment fragment) {
        // With the right drawer open the fragment waits in fragmentAfterClose until onDrawerClosed
        // pushes it; a second call before then replaces it, so only the latest is pushed.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            fragmentAfterClose = fragment;
            openRightNavigationDrawer(false);
        } else {
            // With the right drawer shut there is nothing to wait for, so the fragment is pushed
            // at once with the slide-in.
            pushFragment(fragment, null, true);
        }
    }

    /**
     * Opens the fragment as the new root: the stack is cleared and the drawers closed.
     */
    @Override
    public void openFragment(AbstractBaseFragment fragment) {
        // The pop is queued before the replace below, so the stack empties first and the new root
        // ends up with no back-stack entry; back from it then leaves the activity.
        popToRoot();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.launch_fade_in, R.anim.activity_fade_out)
                .replace(R.id.content_frame, fragment)
                .commit();
        closeNavigationDrawers();
    }

    @Override
    public boolean closeFragment() {
        // With nothing on the stack, false tells the caller the root screen is showing.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void popToRoot() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, e.g. three pushed screens at
        // once, leaving only the root.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public boolean isFragmentOnTop(AbstractBaseFragment fragment) {
        AbstractBaseFragment topFragment = getTopFragment();
        // Decided by the fragment's isSame, not by reference, and false while content_frame is
        // empty.
        return topFragment != null && topFragment.isSame(fragment);
    }


	/*################################
	########## Subscription ##########
	################################*/

    /**
     * Buys the subscription sku; the listener hears success only for a completed purchase.
     */
    public void startSubscriptionPurchaseFlow(final String sku, final PurchaseCompletedListener listener) {
        // Without billing the answer is error, posted to the main looper so it arrives only after
        // this method has returned.
        if (!Settings.isBillingAvailable()) {
            // Answered later, as the store answers: the caller sets up its state after this call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.error();
                }
            });
            return;
        }

        // Only one helper is kept: the one of an earlier flow is disposed before a new one starts.
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        final IabHelper helper = new IabHelper(this, Settings.getBillingLicenseKey());
        // The callbacks below use the local helper, so a later flow that replaces the field does
        // not redirect them.
        billingHelper = helper;
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A failed setup ends the flow with error and opens no purchase screen.
                if (!result.isSuccess()) {
                    listener.error();
                    return;
                }

                // The purchase screen is started from this activity under PURCHASE_REQUEST_CODE.
                helper.launchSubscriptionPurchaseFlow(MainActivity.this, sku, PURCHASE_REQUEST_CODE,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                // Any result that is not a success reaches the listener as error.
                                if (result.isSuccess()) {
                                    listener.success();
                                } else {
                                    listener.error();
                                }
                            }
                        });
            }
        });
    }
}
