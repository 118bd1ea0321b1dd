package com.ralnoren.android.ui.fragments.userprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralnoren.android.R;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.UserType;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

/**
 * Member area: an anonymous user chooses between logging in and registering, a registered user
 * can log out, after which the app starts again as a new anonymous user.
 */
public class MemberFragment extends AbstractBaseFragment {

    private Button btnLogin;
    private Button btnRegister;
    private Button btnLogout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates fragment_page_member; the three buttons below must be in that
        // layout, or findViewById returns null and setOnClickListener throws.
        View rootView = super.onCreateView(inflater, container, savedInstanceState,
                R.layout.fragment_page_member);

        btnLogin = (Button) rootView.findViewById(R.id.member_login_btn);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChild(new LoginFragment());
            }
        });

        btnRegister = (Button) rootView.findViewById(R.id.member_register_btn);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChild(new RegisterFragment());
            }
        });

        btnLogout = (Button) rootView.findViewById(R.id.member_logout_btn);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Log out before restarting, so the launch screen finds no user. NEW_TASK with
                // CLEAR_TASK drops every screen of the old task, this one included, so Back cannot
                // return to the logged-out user.
                ApiUserFacade.getInstance().logout();
                // Without a user no request can be made: the start-up signs in anonymously again.
                startActivity(new Intent(getActivity(), LaunchActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });

        // Must come after the three findViewById calls, since updateUI uses all three buttons.
        updateUI();

        return rootView;
    }

    // Registered users only get the logout button; everyone else the choice, starting with login.
    private void updateUI() {
        // getUser() is dereferenced, so this screen needs a signed-in user, anonymous or
        // registered.
        boolean registered = ApiUserFacade.getInstance().getUser().getType() == UserType.REGISTERED;
        btnLogin.setVisibility(registered ? View.GONE : View.VISIBLE);
        btnRegister.setVisibility(registered ? View.GONE : View.VISIBLE);
        btnLogout.setVisibility(registered ? View.VISIBLE : View.GONE);
        if (!registered) {
            openChild(new LoginFragment());
        }
    }

    /**
     * replace swaps out whatever child is in member_frame, so login and register never stack. With
     * no back-stack entry, Back does not return to the previous child.
     */
    private void openChild(AbstractBaseFragment fragment) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.member_frame, fragment, null).commit();
    }
}
