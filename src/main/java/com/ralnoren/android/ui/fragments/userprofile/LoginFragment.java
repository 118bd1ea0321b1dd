/*
 * Shows a login screen that checks an email and password locally before sending them through
 * ApiUserFacade, and also offers a Facebook button whose access token goes to the same facade.
 * onCreate must run before onCreateView so the CallbackManager exists when the button registers
 * its callback, and onActivityResult passes the Facebook activity result to that manager so the
 * callback runs. A successful login by either path registers the device token, hides the overlay,
 * pushes WhatsOnFragment and asks the facade to reload user info, followed series and watchlist.
 * Failures hide the overlay and report through showAlertDialog.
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
 * Lets the user log in with email and password or with Facebook.
 */
public class LoginFragment extends AbstractBaseFragment {
    /**
     * Fields read by the email click handler; they are assigned in onCreateView, so they can only
     * be used once the view exists.
     */
    private EditText emailField;
    private EditText passwordField;
    /**
     * Overlay shown while a request is in flight; showLoadingIndicator switches it between VISIBLE
     * and GONE.
     */
    private View loadingView;

    /**
     * Receives the Facebook result from onActivityResult and hands it to the callback registered
     * on the login button.
     */
    private CallbackManager callbackManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the login layout through the base class helper; every lookup below depends on
        // ids in that layout.
        View rootView = super.onCreateView(inflater, container, savedInstanceState,
                R.layout.fragment_page_login);
        
        loadingView = rootView.findViewById(R.id.loading_container_overlay);
        
        emailField = (EditText) rootView.findViewById(R.id.email_field);
        passwordField = (EditText) rootView.findViewById(R.id.password_field);
        
        Button btnEmailLogin = (Button) rootView.findViewById(R.id.login_email_btn);
        btnEmailLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, so only one dialog appears:
                // empty fields, then an email under 5 characters or not matching the Android email
                // pattern, then a password under 3 characters. For example, "a@b" with "secret"
                // fails the length check and shows the invalid email message.
                if(emailField.getText().length() == 0 || passwordField.getText().length() == 0) {
                    showAlertDialog(null, getResources().getString(R.string.login_empty_fields));
                } else if (emailField.getText().length() < 5 || !Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
                    showAlertDialog(null, getResources().getString(R.string.login_email_not_valid));
                } else if(passwordField.getText().length() < 3) {
                    showAlertDialog(null, getResources().getString(R.string.login_password_too_short));
                } else {
                    // The overlay is shown before the request, and both the success and the error
                    // listener hide it again.
                    showLoadingIndicator(true);
                    // The raw text of both fields goes to the facade; the listeners below run when
                    // the server answers.
                    ApiUserFacade.getInstance().loginUsingEmail(emailField.getText().toString(),
                            passwordField.getText().toString(), new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Register device after login
                                    ApiUserFacade.getInstance().user.addDevice(
                                            ApplicationProperties.getGcmToken(getActivity()), null,
                                            null);
                                    // The overlay is hidden before navigating; the reload calls
                                    // after the push pass null listeners, so their results are not
                                    // handled here.
                                    showLoadingIndicator(false);
                                    getOnFragmentChangeListener().pushFragment(new WhatsOnFragment());
                                    ApiUserFacade.getInstance().refreshUserInfo(null, null);
                                    ApiUserFacade.getInstance().user.getFollowedSeries(true, null, null);
                                    ApiUserFacade.getInstance().user.getWatchlist(true, null, null);


                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    showLoadingIndicator(false);
                                    // Dialogs read resources from an attached fragment, so nothing
                                    // is shown once it is detached, but the overlay is still
                                    // hidden first.
                                    if (!isAdded()) return; // the user has left the screen
                                    // if 401, no account was found for these credentials
                                    if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                                        showAlertDialog(null, getResources().getString(R.string.login_not_found));
                                    } else {
                                        // Any other failure, including one with no network
                                        // response at all, gets the generic connection error
                                        // dialog.
                                        showAlertDialog(getResources().getString(R.string.dialog_connection_error_title), 
                                                getResources().getString(R.string.dialog_connection_error_message));
                                    }

                                }
                            });
                }
            }
        });
        
        // The button is tied to this fragment so the SDK starts its login from here and the result
        // returns through onActivityResult; it asks for the email and public_profile read
        // permissions.
        LoginButton loginButton = (LoginButton) rootView.findViewById (R.id.authButton);
        loginButton.setText(getString(R.string.login_facebook_btn));
        loginButton.setFragment(this);
        loginButton.setReadPermissions("email", "public_profile");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                showLoadingIndicator(true);
                // The token string from the Facebook result is sent to the facade; success is
                // handled like the email login, but every server error gets the connection dialog
                // since no status code is checked.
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
                // SDK errors are logged, shown to the user in a dialog and reported to
                // Crashlytics.
                Logger.i ("Facebook Exception: " + exception.getMessage());
                showAlertDialog("Facebook login failed", "Please check your facebook settings."); //TODO Translate
                Crashlytics.logException (exception);
            }
        });
        
        // Set actionbar title
        ActionBarHelper.setActionBarShowTitle(((AppCompatActivity)getActivity()).getSupportActionBar(), true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.login_title);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(null);
        
        // Set options menu in this fragment
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the search action on this screen; the null check covers a menu that has no search
        // item.
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        
        if(menuItem != null) {
            menuItem.setVisible(false);
        }    
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes each activity result to the Facebook manager; without this the registered
        // FacebookCallback would not receive the login outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    // -------------------------------------------------------------------------------------------------
    // Functional implementation
    // -------------------------------------------------------------------------------------------------

    private void showAlertDialog(String title, String message) {
        // Skipped when the fragment has no activity or the activity is finishing, because the
        // dialog needs a live activity as its context. A null title or message leaves that part
        // out, which is how the validation dialogs show a message only; the single neutral button
        // just dismisses.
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
        // Called from the click handler and from the network listeners; it relies on onCreateView
        // having set loadingView.
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
