/*
 * Shows a registration screen that checks an email and two password fields locally, then sends the
 * email and password through ApiUserFacade, and offers a Facebook button whose token goes to the
 * facade's login-or-register call. onCreate creates the CallbackManager that onCreateView
 * registers the Facebook callback with, and onActivityResult feeds the SDK's activity result back
 * into it. An email registration success only pushes WhatsOnFragment, while a Facebook success
 * also registers the device token and asks the facade to reload user info, followed series and
 * watchlist. Every failure hides the loading overlay and reports through showAlertDialog.
 */
package com.ralnoren.android.ui.fragments.userprofile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.ralnoren.android.R;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.WhatsOnFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.Logger;

/**
 * Lets the user register with email and password or with Facebook.
 */
public class RegisterFragment extends AbstractBaseFragment {
    /**
     * Input fields read by the register click handler; assigned in onCreateView, so they exist
     * only after the view is built.
     */
    private EditText emailField;
    private EditText passwordField;
    /**
     * Second password entry that must equal passwordField before a request is sent.
     */
    private EditText passwordRepeatField;
    /**
     * Overlay shown during a request; showLoadingIndicator toggles it.
     */
    private View loadingView;

    /**
     * Routes the Facebook login result from onActivityResult to the callback registered on the
     * login button.
     */
    private CallbackManager callbackManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the search action on this screen; the null check covers a menu without a search
        // item.
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        
        if(menuItem != null) {
            menuItem.setVisible(false);
        }    
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the register layout through the base class helper; the lookups below depend on
        // its ids.
        View rootView = super.onCreateView(inflater, container, savedInstanceState,
                R.layout.fragment_page_register);
        
        loadingView = rootView.findViewById(R.id.loading_container_overlay);
        
        emailField = (EditText) rootView.findViewById(R.id.email_field);
        passwordField = (EditText) rootView.findViewById(R.id.password_field);
        passwordRepeatField = (EditText) rootView.findViewById(R.id.password_repeat_field);
        
        Button btnEmailRegister = (Button) rootView.findViewById(R.id.register_email_btn);
        btnEmailRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: any empty field, then an
                // email under 5 characters or not matching the Android email pattern, then either
                // password under 3 characters, then passwords that differ. For example, "abc" and
                // "abd" pass the length check and fail the match, showing the not-matching
                // message.
                if(emailField.getText().length() == 0 || passwordField.getText().length() == 0 || passwordRepeatField.getText().length() == 0) {
                    showAlertDialog(null, getResources().getString(R.string.register_empty_fields));
                } else if (emailField.getText().length() < 5 || !Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
                    showAlertDialog(null, getResources().getString(R.string.register_email_not_valid));
                } else if(passwordField.getText().length() < 3 || passwordRepeatField.getText().length() < 3) {
                    showAlertDialog(null, getResources().getString(R.string.register_password_too_short));
                } else if(!passwordField.getText().toString().equals(passwordRepeatField.getText().toString())) {
                    showAlertDialog(null, getResources().getString(R.string.register_password_not_matching));
                } else {
                    // The overlay is shown before the request, and both listeners hide it again.
                    showLoadingIndicator(true);
                    // Only the first password is sent; the repeat field has already been compared
                    // with it above.
                    ApiUserFacade.getInstance().registerUsingEmail(emailField.getText().toString(),
                            passwordField.getText().toString(), new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Unlike the Facebook path, an email registration success does
                                    // not register the device or reload user data here; it only
                                    // navigates.
                                    showLoadingIndicator(false);
                                    if (!isAdded()) return; // the user has left the screen
                                    getOnFragmentChangeListener().pushFragment(new WhatsOnFragment());
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The overlay is hidden before the attached check, so it is
                                    // cleared even when no dialog can be shown.
                                    showLoadingIndicator(false);
                                    if (!isAdded()) return; // the user has left the screen
                                    // if 409 (Conflict) account is already registerd!
                                    if (error != null && error.networkResponse != null
                                            && error.networkResponse.statusCode == 409) {
                                        showAlertDialog(null, getResources().getString(R.string.register_already_registerd));
                                    } else {
                                        // Any other failure, including one with no network
                                        // response, gets the generic connection error dialog.
                                        showAlertDialog(getResources().getString(R.string.dialog_connection_error_title), 
                                                getResources().getString(R.string.dialog_connection_error_message));
                                    }
                                }
                            });
                }
            }
        });
        
        
        // The button is tied to this fragment so the SDK starts its login from here and returns
        // through onActivityResult; it requests the email and public_profile read permissions.
        LoginButton loginButton = (LoginButton) rootView.findViewById (R.id.authButton);
        loginButton.setFragment(this);
        loginButton.setReadPermissions("email", "public_profile");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                showLoadingIndicator(true);
                // The same facade call as on the login screen creates the account if needed;
                // success registers the device token, navigates and then reloads user info,
                // followed series and watchlist with null listeners.
                ApiUserFacade.getInstance().loginOrRegisterUsingFacebook(loginResult.getAccessToken().getToken(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Register device after login
                                ApiUserFacade.getInstance().user.addDevice(
                                        ApplicationProperties.getGcmToken(getActivity()), null, null);
                                showLoadingIndicator(false);
                                getOnFragmentChangeListener().pushFragment(new WhatsOnFragment());
                                ApiUserFacade.getInstance().refreshUserInfo(null, null);
                                ApiUserFacade.getInstance().user.getFollowedSeries(true, null, null);
                                ApiUserFacade.getInstance().user.getWatchlist(true, null, null);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Every server error gets the connection dialog here, as no status
                                // code is checked.
                                showLoadingIndicator(false);
                                if (!isAdded()) return; // the user has left the screen
                                showAlertDialog(getResources().getString(R.string.dialog_connection_error_title), 
                                                getResources().getString(R.string.dialog_connection_error_message));
                            }
                        });
            }

            @Override
            public void onCancel() {  }

            @Override
            public void onError(FacebookException exception) {
                // SDK errors are logged, shown in a dialog and reported to Crashlytics.
                Logger.i ("Facebook Exception: " + exception.getMessage());
                showAlertDialog("Facebook login failed", "Please check your facebook settings."); //TODO Translate
                Crashlytics.logException (exception);
            }
        });
        
        // Set actionbar title
        ActionBarHelper.setActionBarShowTitle(((AppCompatActivity)getActivity()).getSupportActionBar(), true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.register_title);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(null);
        
        // Set options menu in this fragment
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the registered FacebookCallback would not receive the login
        // outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    // -------------------------------------------------------------------------------------------------
    // Functional implementation
    // -------------------------------------------------------------------------------------------------
    private void showAlertDialog(String title, String message) {
        // Skipped when there is no activity or it is finishing, since the dialog needs a live
        // activity as its context. A null title or message is left out, and the single neutral
        // button only dismisses.
        if (getActivity() != null && !getActivity().isFinishing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            if (title != null)
                alert.setTitle(title);

            if (message != null)
                alert.setMessage(message);

            alert.setNeutralButton(R.string.dialog_button_neutral, null);
            alert.show();
        }
    }

    private void showLoadingIndicator(boolean show) {
        // Relies on onCreateView having set loadingView; called from both the click handler and
        // the network listeners.
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
}
