package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's sign-in button (com.facebook.login.widget.LoginButton). The
 * served Facebook SDK needs the pre-androidx support libraries, and Facebook's sign-in service
 * cannot be reached here, so a tap signs in at once, without any dialog.
 * <p>
 * The access token it hands over stands for this device's Facebook identity: a random UUID made
 * on the first sign-in and kept in this button's own preferences file ({@link #PREFS_NAME}), so
 * every later sign-in on this installation, also after a log-out, gives the same token, which the
 * server takes as the same Facebook user.
 * <p>
 * As with the real SDK, the result comes back through the host fragment's onActivityResult (the
 * fragment given to {@link #setFragment}), which must forward it to the CallbackManager that the
 * callback was registered with; without a fragment it goes to that CallbackManager directly.
 */
public class LoginButton extends Button {

    private static final String PREFS_NAME = "com.facebook.login.standin";
    private static final String PREF_TOKEN = "access_token";
    private static final String EXTRA_TOKEN = "com.facebook.login.standin.token";
    private static final int REQUEST_CODE = 0xface;

    private Fragment fragment;
    private CallbackManager callbackManager;
    private String[] readPermissions = new String[0];

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(String... permissions) {
        this.readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                // The result code and data go unchecked, so every result is a success, where the
                // SDK reports a cancelled sign-in through onCancel.
                callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN))));
                return true;
            }
        });
    }

    private void signIn() {
        // A tap before registerCallback does nothing here, while the SDK's button still signs in.
        if (callbackManager == null) {
            return;
        }
        Log.i("LoginButton", "Signing in to Facebook with permissions " + Arrays.toString(readPermissions));
        Intent result = new Intent().putExtra(EXTRA_TOKEN, deviceToken());
        if (fragment != null) {
            fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, result);
        } else {
            callbackManager.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, result);
        }
    }

    private String deviceToken() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(PREF_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_TOKEN, token).apply();
        }
        return token;
    }
}
