/*
 * Shows a header with the current user's name, follow count and picture above a child area that
 * two tab buttons switch between a watchlist fragment and a followed series fragment. onCreateView
 * wires the tabs, opens the watchlist and fills the header. onUserEvent keeps the count in
 * nrOfFollowedSeries and redraws the header when a login, logout, registration or followed series
 * update arrives. The login button opens MemberFragment only while the user is anonymous.
 */
package com.ralnoren.android.ui.fragments.userprofile;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.ralnoren.android.R;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.UserEvent;
import com.ralnoren.android.api.user.model.UserType;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

/**
 * <p>
 * This is the fragment that is used to show a user watchlist or subscriptions.
 * </p>
 */
public class UserAreaParentFragment extends AbstractBaseFragment {
    
    // The users profile picture.
    private ImageView userImageView;
    
    /**
     * Header texts filled by updateUI: the title holds the name or the not-logged-in text, the
     * subtitle the follow count.
     */
    private TextView userTitle;
    private TextView userSubtitle;
    /**
     * Shown in the subtitle; starts at 0 and changes only in onUserEvent, so the header shows no
     * follows until an UPDATED_FOLLOWED_SERIES event arrives.
     */
    private int nrOfFollowedSeries = 0;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState,
                R.layout.fragment_user_area_parent);

        // Find the user header views
        userImageView = (ImageView) rootView.findViewById(R.id.user_logo);
        userTitle = (TextView) rootView.findViewById(R.id.user_title);
        userSubtitle = (TextView) rootView.findViewById(R.id.user_subtitle);
        
        // Open members area on click
        Button btnLogin = (Button) rootView.findViewById(R.id.login_btn);
        btnLogin.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The button does nothing for a user who is logged in; only the anonymous type
               // opens MemberFragment.
               if(ApiUserFacade.getInstance().getUser().getType() == UserType.ANONYMOUS) {
                   MemberFragment memberFragment = new MemberFragment();
                   getOnFragmentChangeListener().openFragment(memberFragment);
               }
           }
        });
        
        // buttons to switch between followed series and watchlist
        final ToggleButton tabLeft = (ToggleButton) rootView.findViewById(R.id.left_tab);
        final ToggleButton tabRight = (ToggleButton) rootView.findViewById(R.id.right_tab);
        // Each tab sets both buttons itself so exactly one stays checked, since a ToggleButton
        // would otherwise flip on every click, then swaps the child fragment: left shows the
        // watchlist, right the followed series.
        tabLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabRight.setChecked(false);
                tabLeft.setChecked(true);
                openWatchlist();
            }
        });

        tabRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabRight.setChecked(true);
                tabLeft.setChecked(false);
                openFollowedSeries();
            }
        });
        
        // The watchlist is the first child shown before any tab is clicked; updateUI then fills
        // the header from the current user.
        openWatchlist();
        updateUI();

        return rootView;
    }

    private void openWatchlist() {
        // Each call builds a new instance and replaces whatever sits in rightmenu_frame, so the
        // child's state is not kept between tab switches.
        UserWatchlistFragment userFragment = new UserWatchlistFragment();
        userFragment.onAnimationEnded();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.rightmenu_frame, userFragment, null).commit();
    }

    private void openFollowedSeries() {
        // Same replacement as openWatchlist, into the same container, with a fresh followed series
        // fragment.
        UserFollowedSeriesFragment userFragment = new UserFollowedSeriesFragment();
        userFragment.onAnimationEnded();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.rightmenu_frame, userFragment, null).commit();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Resets or updates the number of followed series shown in the header.
     */
    @Override
    protected void onUserEvent(final UserEvent userEvent, Bundle eventData) {
        // Events not listed leave the header unchanged. Account changes reset the count to 0
        // because it belonged to the previous user; the followed series update expects eventData
        // to carry the new count under USER_INTENT_KEY_COUNT.
        if (userEvent == UserEvent.ANONYMOUS_LOGIN || userEvent == UserEvent.EMAIL_LOGIN
                || userEvent == UserEvent.FACEBOOK_LOGIN || userEvent == UserEvent.LOGOUT
                || userEvent == UserEvent.EMAIL_REGISTER || userEvent == UserEvent.FACEBOOK_REGISTER) {
            // After login, logout or registration, reset the nr. of followed series.
            nrOfFollowedSeries = 0;
            updateUI();
        } else if (userEvent == UserEvent.UPDATED_FOLLOWED_SERIES) {
            // Update the number of followed series
            nrOfFollowedSeries = eventData.getInt(ApiUserFacade.USER_INTENT_KEY_COUNT);
            updateUI();
        }
    }

    // Update the user overview (subtitle text and logo)
    private void updateUI() {
        // Does nothing when detached, since getResources and getString need an attached fragment;
        // this lets onUserEvent call it at any time.
        if (getActivity() != null && isAdded()) {
            if (ApiUserFacade.getInstance().getUser().getType() == UserType.ANONYMOUS) {
                // If anonymous, always show 'not logged in'
                userTitle.setText(getResources().getText(R.string.rightmenu_not_logged_in));
                // Chooses text by count: 0 uses the no-follows string, 1 the singular format and
                // anything else the plural, so 3 fills 3 into rightmenu_follows; the formatted
                // text is parsed as HTML.
                if (nrOfFollowedSeries == 0) {
                    userSubtitle.setText(getString(R.string.rightmenu_no_follows));
                } else if (nrOfFollowedSeries == 1) {
                    userSubtitle.setText(Html.fromHtml((String
                            .format(getString(R.string.rightmenu_follow), nrOfFollowedSeries))));
                } else {
                    userSubtitle.setText(Html.fromHtml((String
                            .format(getString(R.string.rightmenu_follows), nrOfFollowedSeries))));
                }
                userImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_fb));
            } else {
                // If authenticated, show the users first and last name, or else his/hers email
                // address
                String name = null;
                // The name becomes "A B" for first name A and last name B, or whichever one is
                // non-empty; the email is used only when neither is set, and an empty string when
                // nothing is.
                String firstName = ApiUserFacade.getInstance().getUser().getFirstName();
                String lastName = ApiUserFacade.getInstance().getUser().getLastName();
                String email = ApiUserFacade.getInstance().getUser().getEmail();

                // Find out what to show in the text.
                if (firstName != null && firstName.length() > 0) {
                    name = firstName;
                }

                if (lastName != null && lastName.length() > 0) {
                    if (name != null && name.length() > 0) {
                        name += " " + lastName;
                    } else {
                        name = lastName;
                    }
                }

                if (name == null && email != null && email.length() > 0) {
                    name = email;
                }

                if (name == null) {
                    name = "";
                }

                userTitle.setText(name);

                // Same count-to-text choice as the anonymous branch.
                if (nrOfFollowedSeries == 0) {
                    userSubtitle.setText(getString(R.string.rightmenu_no_follows));
                } else if (nrOfFollowedSeries == 1) {
                    userSubtitle.setText(Html.fromHtml((String
                            .format(getString(R.string.rightmenu_follow), nrOfFollowedSeries))));
                } else {
                    userSubtitle.setText(Html.fromHtml((String
                            .format(getString(R.string.rightmenu_follows), nrOfFollowedSeries))));
                }

                String imageUrl = ApiUserFacade.getInstance().getUser().getImageUrl();
                // A non-empty URL is loaded by Picasso in the background; otherwise the same
                // default drawable as for anonymous users is shown.
                if (imageUrl != null && imageUrl.length() > 0) {
                    Picasso.get().load(imageUrl).into(userImageView);
                } else {
                    userImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_fb));
                }
            }
        }
    }

}
