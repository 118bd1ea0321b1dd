/*
 * Builds the activity's shell: a toolbar used as the support action bar and a DrawerLayout with a
 * left ListView filled by NavigationDrawerAdapter and a right drawer opened by gravity. onCreate
 * inflates the layout, wires the adapter and toolbar, and enables the home button. The drawer
 * toggle is read by onPostCreate, onConfigurationChanged and onOptionsItemSelected but is not
 * created here, so a subclass has to assign it before those run. DynamicNavigationDrawerItem rows
 * register a local broadcast receiver when built, and onDestroy unregisters the ones the adapter
 * still holds.
 */
package com.ralnoren.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnoren.android.R;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.UserEvent;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.ui.widget.ViewCache;

public abstract class NavigationDrawerActivity extends AppCompatActivity {

    public enum LeftMenuItem {
        NONE,
        WHATSON,
        MOVIES,
        MOVIES_TOPLIST,
        SPORTS,
        SERIES,
        ENTERTAINMENT, KIDS, REALITY, DOCUMENTARIES,
        // separate categories
        SETTINGS,
        LOGIN,
        SUBSCRIBE,
        CONTACTUS,
    }

    /**
     * Base row keyed by a LeftMenuItem; the adapter gives any row that is not a
     * NavigationDrawerItem view type 1 and draws nothing for it.
     */
    public static class DrawerItem {
        public LeftMenuItem id;
        public DrawerItem(LeftMenuItem id) {
            this.id = id;
        }
    }

    /**
     * The no-argument constructor makes a blank spacer with a null id, which the adapter draws as
     * an empty row and disables; the other constructor makes a labelled row whose colorBarRes is
     * used as a background resource.
     */
    protected static class NavigationDrawerItem extends DrawerItem {
        public NavigationDrawerItem() {
            super(null);
            this.isBlankLine = true;
        }
        public NavigationDrawerItem(LeftMenuItem id, String label, int colorBarRes) {
            super(id);
            this.label = label;
            this.colorBarRes = colorBarRes;
            this.isBlankLine = false;
        }
        protected String label;
        protected int colorBarRes;
        protected boolean isBlankLine;
    }

    protected static class DynamicNavigationDrawerItem extends NavigationDrawerItem {
        private DynamicNavigationListener listener;
        /**
         * The context is used only to reach the LocalBroadcastManager, so any context of the same
         * process reaches the same manager instance.
         */
        public DynamicNavigationDrawerItem(Context context, DynamicNavigationListener listener, LeftMenuItem id, String label, int colorBarRes) {
            super(id, label, colorBarRes);
            this.listener = listener;
            // The receiver is registered here and unregistered when the activity is destroyed.
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(broadcastReceiver, new IntentFilter(ApiUserFacade.USER_INTENT_BROADCAST));
        }
        public interface DynamicNavigationListener {
            void onSocialEvent(UserEvent event, NavigationDrawerItem item);
        }

        /**
         * Field initialisers run before the constructor body, so this receiver already exists when
         * the constructor registers it.
         */
        private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra must be the exact name of a UserEvent constant, because valueOf
                // rejects any other string; events are dropped when no listener was given.
                if (intent.hasExtra(ApiUserFacade.USER_INTENT_KEY_GENERAL) && listener != null) {
                    // The item itself is passed on so the listener can tell which row the event is
                    // for.
                    listener.onSocialEvent(UserEvent.valueOf(intent.getStringExtra(ApiUserFacade.USER_INTENT_KEY_GENERAL)), DynamicNavigationDrawerItem.this);
                }
            }
        };
    }


    protected ListView navigationList;
    protected DrawerLayout drawerLayout;
    /**
     * Never assigned in this class; onPostCreate, onConfigurationChanged and onOptionsItemSelected
     * dereference it, so a subclass must set it during onCreate.
     */
    protected ActionBarDrawerToggle actionBarDrawerToggle;
    protected NavigationDrawerAdapter drawerAdapter;
    public Toolbar toolbar;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide left_navigation_list, drawer_layout and actionbar_toolbar, since
        // the casts and calls below use them directly.
        setContentView(R.layout.activity_navigation);
        drawerAdapter = new NavigationDrawerAdapter(this);
        navigationList = (ListView) findViewById(R.id.left_navigation_list);
        navigationList.setAdapter(drawerAdapter);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);
        // Must come before getSupportActionBar, which otherwise has no toolbar-backed action bar
        // to return.
        setSupportActionBar(toolbar);
        ActionBarHelper.setActionBarShowTitle(getSupportActionBar(), true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only dynamic items still in the adapter are reached here, so a dynamic item removed from
        // the adapter earlier keeps its registration.
        for (int i = 0; i < drawerAdapter.getCount(); i++) {
            if (drawerAdapter.getItem(i) instanceof DynamicNavigationDrawerItem) {
                LocalBroadcastManager.getInstance(this)
                        .unregisterReceiver(((DynamicNavigationDrawerItem) drawerAdapter.getItem(i)).broadcastReceiver);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the drawer layout has restored its state, so the toggle icon matches whether
        // the drawer is open.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance to consume the home tap and open or close the drawer;
        // other items fall through to the default handling.
        return actionBarDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }


	/*################################
	######## Navigation drawer ########
	################################*/

    public void openRightNavigationDrawer(boolean open) {
        if (open) {
            drawerLayout.openDrawer(Gravity.RIGHT);
        } else {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    public void toggleRightNavigationDrawer() {
        // Both branches close the left drawer, so after a toggle at most the right drawer is open:
        // open right becomes closed, closed right becomes open.
        if(drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            openRightNavigationDrawer(false);
            closeLeftNavigationDrawer();
        } else {
            openRightNavigationDrawer(true);
            closeLeftNavigationDrawer();
        }
    }

    private void closeLeftNavigationDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void closeNavigationDrawers() {
        drawerLayout.closeDrawers();
    }

    protected class NavigationDrawerAdapter extends ArrayAdapter<DrawerItem> {
        private LayoutInflater layoutInflater;

        public NavigationDrawerAdapter(Context context) {
            super(context, R.layout.sliding_menu_row);
            // Uses the enclosing activity's inflater, which this inner class can reach; the
            // context argument only goes to ArrayAdapter.
            this.layoutInflater = getLayoutInflater();
        }

        @Override
        public int getItemViewType(int position) {
            DrawerItem item = getItem(position);
            if (item instanceof NavigationDrawerItem) return 0;
            else return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DrawerItem item = getItem(position);
            if (item != null) {
                if (item instanceof NavigationDrawerItem) {
                    NavigationDrawerItem navItem = (NavigationDrawerItem) item;

                    ViewCache viewCache;
                    // New rows get a ViewCache stored as their tag; recycled rows of type 0 always
                    // carry one, so the tag cast holds.
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(R.layout.sliding_menu_row, parent, false);
                        viewCache = new ViewCache(convertView);
                        convertView.setTag(viewCache);
                    } else {
                        viewCache = (ViewCache) convertView.getTag();
                    }

                    ImageView emptyRow = (ImageView) viewCache.getById(R.id.row_empty);
                    ImageView colorBar = (ImageView) viewCache.getById(R.id.row_color_bar);
                    TextView title = (TextView) viewCache.getById(R.id.row_title);

                    // All three visibilities are set in both branches because a recycled row may
                    // still show the other state.
                    if (navItem.isBlankLine) {
                        emptyRow.setVisibility(View.VISIBLE);
                        colorBar.setVisibility(View.GONE);
                        title.setVisibility(View.GONE);
                    } else {
                        colorBar.setBackgroundResource(navItem.colorBarRes);
                        title.setText(navItem.label);

                        emptyRow.setVisibility(View.GONE);
                        colorBar.setVisibility(View.VISIBLE);
                        title.setVisibility(View.VISIBLE);
                    }
                }
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            DrawerItem item = getItem(position);
            if (item instanceof NavigationDrawerItem) {
                return !((NavigationDrawerItem) item).isBlankLine;
            } else {
                return true;
            }
        }
    }
}
