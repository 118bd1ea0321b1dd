/*
 * Offers monthly and yearly ad-free subscriptions. Each button disables both buttons and passes a
 * product id and one shared PurchaseCompletedListener to MainActivity's purchase flow. On success
 * the user is stored as an ad-free subscriber, ads are switched off and the active area is shown.
 * On error the buttons are enabled again. onResume picks the area to show from
 * AdsFacade.areAdsEnabled.
 */
package com.ralnoren.android.ui.fragments.subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnoren.android.R;
import com.ralnoren.android.ads.mediation.AdsFacade;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.ApplicationProperties;

public class SubscribeFragment extends AbstractBaseFragment {

	private Button buttonMonthly, buttonYearly;
	private View subscriptionActiveContainer, subscriptionInActiveContainer;

	/**
	 * Plan label for analytics, null until a button is pressed; it is assigned after the purchase
	 * flow is started and read by the shared listener.
	 */
	private String googleEventMode = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container,
				savedInstanceState, R.layout.fragment_page_subscribe);

		// Set navigation bar title
		ActionBarHelper.setActionBarShowTitle(((AppCompatActivity) getActivity())
				.getSupportActionBar(), true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				R.string.subscription_title);
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(
				null);

		this.subscriptionActiveContainer = rootView
				.findViewById(R.id.subscription_active_area);
		this.subscriptionInActiveContainer = rootView
				.findViewById(R.id.subscription_inactive_area);

		this.buttonMonthly = (Button) rootView
				.findViewById(R.id.subscription_button_monthly);
		this.buttonYearly = (Button) rootView
				.findViewById(R.id.subscription_button_yearly);

		// The host activity is cast to MainActivity because the purchase flow lives there.
		final MainActivity parentActivity = ((MainActivity) getActivity());

		// The listener receives no plan, so success and error events take the plan label from
		// googleEventMode.
		final MainActivity.PurchaseCompletedListener listener = new MainActivity.PurchaseCompletedListener() {
			public void success() {
				Toast.makeText(getActivity(), R.string.subscription_bought,
						Toast.LENGTH_LONG).show();

				// The stored flag and the disabled ads stay in force, so a later onResume also
				// shows the active area.
				ApplicationProperties.setAdfreeSubscriber(getContext(), true);
				AdsFacade.setAdsAreEnabled(false);

				subscriptionActiveContainer.setVisibility(View.VISIBLE);
				subscriptionInActiveContainer.setVisibility(View.GONE);

				// Track the purchase
				AnalyticsHelper.trackEvent(getContext(), "Subscription",
						googleEventMode, "Success", null);
			}

			public void error() {
				// Re-enabling both buttons lets the user retry or pick the other plan.
				buttonMonthly.setEnabled(true);
				buttonYearly.setEnabled(true);

				AnalyticsHelper.trackEvent(getContext(), "Subscription",
						googleEventMode, "Cancel / Error", null);
			}
		};

		this.buttonMonthly.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Both buttons are disabled so a second purchase flow cannot start while one is
				// running.
				buttonMonthly.setEnabled(false);
				buttonYearly.setEnabled(false);
				parentActivity.startSubscriptionPurchaseFlow(
						"sub.adfree.monthly", listener);

				googleEventMode = "Monthly";

				AnalyticsHelper.trackEvent(getContext(), "Subscription",
						"Monthly", "Pressed", null);
			}
		});
		this.buttonYearly.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				buttonMonthly.setEnabled(false);
				buttonYearly.setEnabled(false);
				parentActivity.startSubscriptionPurchaseFlow(
						"sub.adfree.yearly", listener);

				googleEventMode = "Yearly";

				AnalyticsHelper.trackEvent(getContext(), "Subscription",
						"Yearly", "Pressed", null);
			}
		});

		setHasOptionsMenu(true);

		return rootView;
	};

	public void onResume() {
		super.onResume();

		AnalyticsHelper.trackScreenView(getActivity(), "Subscription");

		// With ads still enabled the inactive area with the purchase buttons is shown; otherwise
		// the active area is shown.
		if (AdsFacade.areAdsEnabled()) {
			this.subscriptionInActiveContainer.setVisibility(View.VISIBLE);
			this.subscriptionActiveContainer.setVisibility(View.GONE);
		} else {
			this.subscriptionActiveContainer.setVisibility(View.VISIBLE);
			this.subscriptionInActiveContainer.setVisibility(View.GONE);
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { // Remove the search icon
		// Hides the search item when the menu has one; findItem returns null otherwise.
		MenuItem searchIcon = menu.findItem(R.id.menu_search);
		if (searchIcon != null)
			searchIcon.setVisible(false);
	}
}
