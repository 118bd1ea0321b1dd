package com.ralnoren.android.io.tasks;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.wizard.WizardSelectProviderFragment;

/**
 * Lets a user without a provider pick one (first run) and stores the choice on the server before
 * the app starts; a user with a provider goes straight on.
 */
public class WizardOperation extends AdvancedOperation implements WizardSelectProviderFragment.WizardProviderListFragmentInterface {

    private static final String WIZARD_FRAGMENT_TAG = "wizard";

    private final OperationFragmentManager fragmentManager;

    public WizardOperation(Context context, OperationFragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected void run() {
        // A user who already has a provider never sees the wizard fragment.
        if (ApiUserFacade.getInstance().getUser().getProviderId() != null) {
            completed();
            return;
        }
        WizardSelectProviderFragment fragment = new WizardSelectProviderFragment();
        // Set before the fragment is opened, since the fragment reports the choice through
        // gotProvider.
        fragment.listener = this;
        fragmentManager.operationOpenFragment(fragment, WIZARD_FRAGMENT_TAG);
    }

    @Override
    public void gotProvider(String providerId, String providerName, String providerMessage, String postCode, boolean isReducedMode) {
        // Stored as SettingsProviderFragment stores a changed provider: an empty postal code is
        // sent as "." and provider "0" as "all".
        UserInfoData data = new UserInfoData();
        // Only the postal code and provider id are sent. The name, message and reduced-mode flag
        // are not stored.
        data.zip = postCode;
        data.providerId = providerId;
        if (data.zip.equals(""))
            data.zip = ".";
        if (data.providerId != null && data.providerId.equals("0"))
            data.providerId = "all";

        // Only the save decides this step. A failed save fails the whole start-up.
        ApiUserFacade.getInstance().user.saveOnServer(data, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                completed();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                failed();
            }
        });
    }
}
