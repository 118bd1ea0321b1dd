/*
 * Lets the user pick a TV provider during setup, with the choices filtered by a postal code. On
 * resume the fragment either looks up the code from the device location through
 * PostalCodeFetchHelper or falls back to manual entry, depending on permissions and a stored
 * refusal. Each change of the code goes through refreshData, which asks ApiFacade for a
 * ProviderModel and then calls updateUI to rebuild the list as segment header rows, each followed
 * by its provider rows. Tapping a provider row hands its data to the listener. The postalCode,
 * model and zipCodeFetchCompleted fields are shared by the view callbacks, the location callbacks
 * and the network callbacks.
 */
package com.ralnoren.android.ui.fragments.wizard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.model.broadcast.LocationsModel;
import com.ralnoren.android.api.model.broadcast.ProviderModel;
import com.ralnoren.android.io.location.PostalCodeFetchHelper;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.ui.fragments.AbstractListViewFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.Logger;

/**
 * List fragment whose adapter mixes two kinds of row, segment headers and providers. The host must
 * assign listener before a provider row is tapped, because the click handler calls it without a
 * null check.
 */
public class WizardSelectProviderFragment extends AbstractListViewFragment<ListView, WizardSelectProviderFragment.WizardProviderListFragmentAdapter> {

    /**
     * Receives the chosen provider. providerMessage holds the formatted channel-count text rather
     * than text from the server, and isReducedMode is true only for provider id "0".
     */
    public interface WizardProviderListFragmentInterface {
        void gotProvider(String providerId, String providerName, String providerMessage, String postCode, boolean isReducedMode);
    }

    private EditText postCodeEditText;
    /**
     * Last provider response, or null before any response and after a failed request; updateUI
     * renders an empty list for null.
     */
    private ProviderModel model;
    /**
     * Code sent to the API; onCreate makes it non-null, and it changes only when a code is
     * confirmed or fetched, not on every keystroke.
     */
    private String postalCode;

    public WizardProviderListFragmentInterface listener;

    /**
     * Replaced by each fetchZipCode call; onPause stops whichever helper is current.
     */
    private PostalCodeFetchHelper postalCodeHelper;
    /**
     * Guard so only the first outcome of a location lookup is acted on; see the callbacks in
     * fetchZipCode.
     */
    private boolean zipCodeFetchCompleted;

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public WizardSelectProviderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Saved state wins over the creation arguments; both are read with the same "postalcode"
        // key.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            postalCode = savedInstanceState.getString("postalcode");
        }
        // Defaulting to an empty string keeps the equals checks and the API call free of null.
        if (postalCode == null) {
            postalCode = "";
        }
        // Created here as well so onPause has a helper to stop even when fetchZipCode never runs,
        // as on the denied-permission path.
        postalCodeHelper = new PostalCodeFetchHelper(getActivity());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // listView and loadingView, used below, are base-class fields that become available once
        // this super call returns.
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_wizard_list);

        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();

        Toolbar toolbar = view.findViewById(R.id.actionbar_toolbar);

        // The cast above requires the host to be an AppCompatActivity; the layout's toolbar then
        // serves as its action bar.
        parentActivity.setSupportActionBar(toolbar);

        ActionBarHelper.setActionBarTitle(parentActivity.getSupportActionBar(), R.string.wizard_header, null);

        setDataAdapter(new WizardProviderListFragmentAdapter(parentActivity));

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                WizardListRow selectedRow = (WizardListRow) parentView.getItemAtPosition(position);

                // Header rows carry a null provider, so a tap on a header falls through this check
                // and does nothing.
                if (selectedRow != null && null != selectedRow.provider && null != selectedRow.provider.providerId) {
                    hideKeyboardIfVisible();
                    loadingView.setVisibility(View.VISIBLE);

                    String numberOfChannelsInfo;

                    // Only the exact string "1" picks the singular channel text; any other value,
                    // including "0" or none, uses the plural form.
                    if ("1".equals(selectedRow.provider.channelsCount)){

                        // Example: channelsCount "12" fills the plural string with "12", while "1"
                        // fills the singular one with "1".
                        numberOfChannelsInfo = String.format(getResources().getString(R.string.wizard_list_row_channel), selectedRow.provider.channelsCount);

                    } else {
                        numberOfChannelsInfo = String.format(getResources().getString(R.string.wizard_list_row_channels), selectedRow.provider.channelsCount);
                    }

                    boolean isReducedMode =  "0".equals(selectedRow.provider.providerId);

                    // Passes the postalCode field, not the edit text, so digits typed but never
                    // confirmed with Enter or the button are not sent.
                    listener.gotProvider(selectedRow.provider.providerId,
                            selectedRow.provider.label,
                            numberOfChannelsInfo,
                            postalCode,
                            isReducedMode
                    );
                }
            }
        });

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // hide keyboard on scroll
                hideKeyboardIfVisible();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        this.postCodeEditText = view.findViewById(R.id.wizard_list_postalcode_edittext);
        this.postCodeEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled, so the key-up does not start a second
                // refresh; returning true consumes Enter, and any other key returns false so the
                // field handles it normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboardIfVisible();
                    postCodeEditText.clearFocus();

                    // Set new postal code
                    postalCode = postCodeEditText.getText().toString();
                    refreshData();
                    return true;
                }
                return false;
            }
        });

        Button wizardListBtn = view.findViewById(R.id.wizard_list_btn);
        wizardListBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Example: with postalCode "1234", a field holding "5678" applies the new code and
                // reloads, while a field still holding "1234" has nothing new, so the text is
                // selected with the keyboard shown for editing.
                if (!postCodeEditText.getText().toString().equals(postalCode)) {
                    hideKeyboardIfVisible();
                    postCodeEditText.clearFocus();

                    // Set new postal code
                    postalCode = postCodeEditText.getText().toString();
                    refreshData();
                } else {
                    postCodeEditText.requestFocus();
                    postCodeEditText.selectAll();
                    showKeyboard();
                }
            }
        });

        View postalCodeHeader = view.findViewById(R.id.wizard_list_postalcode_header);
        // Tapping the header area is a shortcut to start typing a code.
        postalCodeHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!postCodeEditText.hasFocus()) {
                    postCodeEditText.requestFocus();
                }
                showKeyboard();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A refusal stored earlier skips every location step and goes straight to manual entry.
        if (ApplicationProperties.hasDeniedLocationPermission(getContext())) {
            handleDeniedOrMissingLocation();
        } else {
            // Either fine or coarse permission is enough to go on to the lookup; a request is made
            // only when both are missing.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LaunchActivity.REQUEST_LOCATION_PERMISSIONS_CODE);
            } else {
                fetchZipCode();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends location updates while the fragment is not in the foreground; onResume starts a new
        // lookup.
        postalCodeHelper.stopLocationUpdates();
    }

    /**
     * Fallback to manual entry. It runs on the UI thread because it touches views and is reached
     * from location callbacks and the catch block. The field is reset only when empty; otherwise
     * postalCode is left unchanged, so with a typed but unconfirmed "5678" and postalCode "1234"
     * the reload still uses "1234".
     */
    private void handleDeniedOrMissingLocation() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), R.string.dialog_wizard_toast_enter_zip, Toast.LENGTH_SHORT).show();

                if (postCodeEditText.getText().toString().equals("")) {
                    postalCode = "";
                    postCodeEditText.setText(postalCode);
                }
                refreshData();
            }
        });

    }

    /**
     * Starts a location-based lookup; each of the four callbacks below checks and sets
     * zipCodeFetchCompleted first.
     */
    private void fetchZipCode() {

        if (ApplicationProperties.hasDeniedLocationPermission(getContext())) {
            handleDeniedOrMissingLocation();
            return;
        }
        
        try {
            // A new helper for each lookup, as the helper reads the GPS state only when created.
            postalCodeHelper = new PostalCodeFetchHelper(getActivity());
            postalCodeHelper.findUserPostalCode(new PostalCodeFetchHelper.PostalCodeResponse() {
                @Override
                public void onComplete(LocationsModel.Location location) {

                    if (zipCodeFetchCompleted) {
                        return;
                    }

                    // The flag is cleared only when the user goes to turn GPS on, so within one
                    // fragment instance a fetch result is applied at most once, even though
                    // onResume calls fetchZipCode again.
                    zipCodeFetchCompleted = true;

                    String responseZipCode;
                    // The prefix wins over the full code; example: prefix "12" and code "12345"
                    // give "12".
                    if(location.postalCodePrefix != null) {
                        responseZipCode = location.postalCodePrefix;
                    } else {
                        responseZipCode = location.postalCode;
                    }

                    Logger.v("Fetched zip code " + responseZipCode);

                    // A null or empty result becomes "", and the list still loads, with an empty
                    // code.
                    if (responseZipCode != null && !responseZipCode.isEmpty()) {
                        postalCode = responseZipCode;
                    } else {
                        postalCode = "";
                    }

                    postCodeEditText.setText(postalCode);

                    refreshData();

                }

                @Override
                public void gpsNotEnabled() {
                    if (zipCodeFetchCompleted) {
                        return;
                    }
                    zipCodeFetchCompleted = true;

                    // Asks to open the location settings because the helper reported GPS as off.
                    String message = "The app can use the GPS to automatically find TV providers in your area. \n\nDo you want to enable GPS?";
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()) ;
                    builder.setMessage(message)
                            .setPositiveButton("Open settings", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Back from the settings, onResume looks again.
                                    zipCodeFetchCompleted = false;
                                    getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                            .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Stored so later onResume and fetchZipCode calls go straight
                                    // to manual entry.
                                    ApplicationProperties.setDeniedLocation(getContext(), true);
                                    handleDeniedOrMissingLocation();
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }

                @Override
                public void needsLocationPermissions() {
                    if (zipCodeFetchCompleted) {
                        return;
                    }
                    zipCodeFetchCompleted = true;

                    // Uses the same request code as onResume's permission request.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LaunchActivity.REQUEST_LOCATION_PERMISSIONS_CODE);
                }

                @Override
                public void onNoResults() {
                    if (zipCodeFetchCompleted) {
                        return;
                    }
                    zipCodeFetchCompleted = true;

                    // The lookup found no location, so the user is asked to enter a code.
                    handleDeniedOrMissingLocation();
                }
            });
        } catch(Exception ex) {
            // Any failure while creating or starting the helper ends in manual entry instead of
            // crashing the screen.
            Logger.e("Error when fetching zip code", ex);

            handleDeniedOrMissingLocation();
        }
    }


    /**
     * Scrolls to the top, shows the loading view and requests providers for the current
     * postalCode. Both listeners return early once the fragment is detached, so getActivity is not
     * used without an activity. Success stores the model; an error clears it so updateUI empties
     * the list. Either way didTryToDownload is set, and the view work is posted to the UI thread.
     */
    public void refreshData() {
        this.listView.setSelectionAfterHeaderView();
        this.loadingView.setVisibility(View.VISIBLE);

        ApiFacade.getInstance().provider.getProviderModel(postalCode, new Response.Listener<ProviderModel>() {
            @Override
            public void onResponse(ProviderModel responseModel) {

                if (!isAdded()) return; // fragment is no longer attached

                model = responseModel;
                didTryToDownload = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadingView.setVisibility(View.GONE);
                        updateUI();
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (!isAdded()) return; // fragment is no longer attached

                didTryToDownload = true;
                model = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadingView.setVisibility(View.GONE);
                        updateUI();

                    }
                });
            }
        });

    }

    /**
     * Rebuilds all rows from model. Example: segment A with two providers, B with none and C with
     * one give five rows: A header, two providers, C header, one provider. Skipping empty segments
     * means no header appears without entries below it.
     */
    public void updateUI() {

        if (model != null) {
            // list the providers grouped by segment
            dataAdapter.clear();

            for (ProviderModel.ProviderSegment segment : model.providerSegments) {

                if (segment.providers.isEmpty()) continue;

                dataAdapter.add(new WizardListRow(segment.label, segment.logoUrl));

                for (ProviderModel.Provider provider : segment.providers) {
                    dataAdapter.add(new WizardListRow(provider));
                }
            }

            dataAdapter.notifyDataSetChanged();
        } else {
            dataAdapter.clear();
        }
    }

    /**
     * Any failure is logged and swallowed, so a keyboard problem never breaks the click or scroll
     * that triggered it.
     */
    private void hideKeyboardIfVisible() {
        try {
            // Hide keyboard if visible
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(postCodeEditText.getWindowToken(), 0);

        } catch (Exception exception) {
            Logger.e("Soft keyboard was not hidden correctly", exception);
        }
    }

    private void showKeyboard() {
        try {
            // show keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's visibility rather than only showing it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        } catch (Exception exception) {
            Logger.e("Soft keyboard was not hidden correctly", exception);
        }
    }

    /**
     * Cached views of a provider row, stored as the row's tag; header rows never get a tag.
     */
    private static class ViewHolder {

        private TextView title;

        private TextView subtitle;
    }

    /**
     * One list row, either a segment header or a provider, fixed by the constructor used. Provider
     * rows leave the segment fields null, and header rows leave provider null.
     */
    public static class WizardListRow {

        final boolean isProvider;

        public ProviderModel.Provider provider;

        private String segmentLabel;

        private String segmentLogoUrl;

        public WizardListRow(ProviderModel.Provider newProvider) {
            this.provider = newProvider;
            this.isProvider = true;
        }

        public WizardListRow(String segmentLabel, String segmentLogoUrl) {
            this.segmentLabel = segmentLabel;
            // The logo URL passes through ModelHelper.correctHttpToHttps once, here, so getView
            // uses it as stored.
            this.segmentLogoUrl = ModelHelper.correctHttpToHttps(segmentLogoUrl);
            this.isProvider = false;
        }
    }

    public static class WizardProviderListFragmentAdapter extends ArrayAdapter<WizardListRow> {
        private LayoutInflater layoutInflater;

        /**
         * Pixel size of the margin_baseline dimension, used for all row padding.
         */
        private int marginBaseline;

        public WizardProviderListFragmentAdapter(final Activity activity) {
            super(activity, R.layout.list_provider_row);

            this.layoutInflater = activity.getLayoutInflater();

            this.marginBaseline = activity.getResources()
                    .getDimensionPixelSize(R.dimen.margin_baseline);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            View viewHeader = null;
            ViewHolder holder;

            WizardListRow item = getItem(position);

            // Header rows are inflated fresh each time and never tagged, so convertView is not
            // reused for them.
            if (item != null && !item.isProvider) {

                viewHeader = this.layoutInflater
                        .inflate(R.layout.list_provider_settings_header_row, null);

                ImageView logo = viewHeader.findViewById(R.id.segment_logo);
                TextView title = viewHeader.findViewById(R.id.segment_title);

                // A non-empty logo URL shows the logo alone; otherwise the segment label is shown
                // as text.
                if (null != item.segmentLogoUrl && !item.segmentLogoUrl.equals("")) {

                    logo.setVisibility(View.VISIBLE);
                    Picasso.get()
                            .load(item.segmentLogoUrl)
                            .resizeDimen(R.dimen.provider_logo_width, R.dimen.provider_logo_height)
                            .centerInside()
                            .into(logo);
                    title.setVisibility(View.GONE);
                } else {

                    logo.setVisibility(View.GONE);
                    title.setVisibility(View.VISIBLE);
                    title.setText(item.segmentLabel);
                }

                // The first header gets double top padding and no bottom padding.
                if (position == 0) {
                    viewHeader.setPadding(viewHeader.getPaddingLeft(), marginBaseline * 2,
                            viewHeader.getPaddingRight(), 0);
                }

                return viewHeader;
            }

            // A convertView without a tag is a header view, so a new provider row is inflated
            // rather than reusing it.
            if (convertView == null || convertView.getTag() == null) {

                view = this.layoutInflater.inflate(R.layout.list_provider_settings_row, null);

                holder = new ViewHolder();

                holder.title = (TextView) view.findViewById(R.id.title);
                holder.subtitle = view.findViewById(R.id.subtitle);

                view.setTag(holder);

            } else {

                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

                // item is not null-checked here; only provider rows reach this point.
                holder.title.setText(item.provider.label);


            // Subtitle rule: null or empty count gives blank text, "1" the singular form, and any
            // other value such as "3" the plural form filled with that value.
            if (item.provider.channelsCount != null && !item.provider.channelsCount.equals("")){

                if (item.provider.channelsCount.equals("1")){

                    holder.subtitle.setText(String.format(getContext().getResources().getString(R.string.wizard_list_row_channel), item.provider.channelsCount));
                } else {
                    holder.subtitle.setText(String.format(getContext().getResources().getString(R.string.wizard_list_row_channels), item.provider.channelsCount));
                }

            } else {
                holder.subtitle.setText("");
            }

            // Padding is set on every call because recycled views keep the padding of their
            // previous position; the first and last rows get bottom padding, middle rows none.
            if (position == 0) {
                view.setPadding(view.getPaddingLeft(), marginBaseline,
                        view.getPaddingRight(), marginBaseline);
            } else if (position == getCount() - 1) {
                view.setPadding(view.getPaddingLeft(), marginBaseline,
                        view.getPaddingRight(), marginBaseline);
            } else {
                view.setPadding(view.getPaddingLeft(), marginBaseline,
                        view.getPaddingRight(), 0);
            }

            return view;
        }
    }
}
