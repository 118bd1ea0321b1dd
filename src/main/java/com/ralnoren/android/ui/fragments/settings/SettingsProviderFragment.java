/*
 * Lets the user pick a TV provider for a postal code from settings. onCreateView wires the
 * postal-code field, the button, the header and the list. refreshData then fetches a ProviderModel
 * for the committed postalCode, and updateUI flattens its segments into header and provider rows.
 * Tapping a provider row saves zip and provider on the server, reloads followed series and
 * watchlist, broadcasts CHANNELS_UPDATED and closes the fragment. The listeners share postalCode,
 * model and providerRowClicked. postalCode is the last committed value, not the live text of the
 * field.
 */
package com.ralnoren.android.ui.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.UserInfoData;
import com.ralnoren.android.api.model.broadcast.ProviderModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.AbstractListViewFragment;
import com.ralnoren.android.ui.fragments.WhatsOnFragment;
import com.ralnoren.android.ui.fragments.wizard.WizardSelectProviderFragment.WizardListRow;
import com.ralnoren.android.ui.fragments.wizard.WizardSelectProviderFragment.WizardProviderListFragmentAdapter;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;

public class SettingsProviderFragment extends
		AbstractListViewFragment<ListView, WizardProviderListFragmentAdapter> {

	/**
	 * Last provider model received; a server or network error sets it to null, and updateUI then
	 * leaves the current rows in place.
	 */
	private ProviderModel model;
	private String postalCode;
	private EditText postalCodeEditText;
	/**
	 * Guards against saving twice; it is cleared only by a header-row tap or a failed save.
	 */
	private boolean providerRowClicked;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { // Remove the search icon
		// findItem returns null when the menu has no search item, hence the check.
		MenuItem searchIcon = menu.findItem(R.id.menu_search);

		if (searchIcon != null)
			searchIcon.setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final FragmentActivity fragmentActivity = getActivity();

		View rootView = super.onCreateView(inflater, container,
				savedInstanceState, R.layout.fragment_page_wizard_list);
		setHasOptionsMenu(true);

		// A stored zip of "." (or none) marks an unset postal code and is shown as an empty field.
		this.postalCode = ApiUserFacade.getInstance().getUser().getZipCode();
		if (this.postalCode == null || this.postalCode.equalsIgnoreCase("."))
			this.postalCode = "";

		// Hide keyboard on scroll
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideKeyboardIfVisible();
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		this.postalCodeEditText = (EditText) rootView
				.findViewById(R.id.wizard_list_postalcode_edittext);
		this.postalCodeEditText.setText(this.postalCode);
		this.postalCodeEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so the matching key-up event does not reload a
				// second time; returning true consumes Enter so the field gets no newline.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					hideKeyboardIfVisible();
					postalCodeEditText.clearFocus();
					postalCode = postalCodeEditText.getText().toString();
					refreshData();
					return true;
				}
				return false;
			}
		});

		// Reload providers when the postal code changed, otherwise focus the input
		Button nextButton = (Button) rootView
				.findViewById(R.id.wizard_list_btn);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Compares the field against the committed postalCode. For example, committed
				// "12345" and field "54321" commits and reloads, while a field still reading
				// "12345" focuses and selects the text so a new code can be typed.
				if (postalCodeEditText.getText().toString()
						.equals(postalCode) == false) {
					hideKeyboardIfVisible();
					postalCodeEditText.clearFocus();
					postalCode = postalCodeEditText.getText().toString();
					refreshData();
				} else {
					postalCodeEditText.requestFocus();
					postalCodeEditText.selectAll();
					showKeyboard();
				}
			}
		});

		rootView.findViewById(R.id.wizard_list_postalcode_header)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Tapping the postal-code header focuses the field if needed and always
						// asks for the keyboard.
						if (postalCodeEditText.hasFocus() == false)
							postalCodeEditText.requestFocus();
						showKeyboard();
					}
				});

		this.listView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The loading view is shown before the double-click guard, so a repeated
						// tap still leaves it visible; it is hidden again by a header tap, the save
						// error handler or closing the fragment.
						loadingView.setVisibility(View.VISIBLE);

						// User has already clicked one row
						if (providerRowClicked)
							return;

						// This is used to avoid clicking on more than one row
						// in a short amount of time
						providerRowClicked = true;

						hideKeyboardIfVisible();

						// Rows come from updateUI as either segment headers or provider rows.
						WizardListRow row = (WizardListRow) parent
								.getItemAtPosition(position);
						// A header row (segment label and logo) has no provider, so tapping it
						// hides the loading view and clears the flag again before returning.
						if (row == null || row.provider == null
								|| row.provider.providerId == null) {
							loadingView.setVisibility(View.GONE);
							providerRowClicked = false;
							return;
						}

						view.setSelected(true);

						String currentProviderId = ApiUserFacade.getInstance()
								.getUser().getProviderId();
						// "all" in a row and "0" stored on the user count as the same provider, so
						// that case also closes without saving.
						if (currentProviderId.equals(row.provider.providerId)
								|| (row.provider.providerId.equals("all") && currentProviderId
										.equals("0"))) {
							Logger.v("Provider not changed");
							getOnFragmentChangeListener().closeFragment();
							return;
						}
						// This is set before the save result is known.
						WhatsOnFragment.forceScrollToTop = true;
						UserInfoData data = new UserInfoData();
						data.zip = postalCode;
						data.providerId = row.provider.providerId;
						// Converts to the server's form, matching how onCreateView reads the
						// stored zip. For example, an empty postalCode and provider "0" are sent
						// as zip "." and providerId "all".
						if (data.zip.equals(""))
							data.zip = ".";
						if (data.providerId != null
								&& data.providerId.equals("0"))
							data.providerId = "all";

						ApiUserFacade.getInstance().user.saveOnServer(data,
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										// The response may arrive after the fragment is detached;
										// in that case nothing on screen is touched.
										if (!isAdded())
											return;

										// Requests followed series and watchlist again with the
										// new provider, passing no callbacks.
										ApiUserFacade.getInstance().user
												.getFollowedSeries(true, null,
														null);
										ApiUserFacade.getInstance().user
												.getWatchlist(true, null, null);

										// Listeners on INTERNAL_BROADCAST are told the channel set
										// changed; the activity captured when the view was created
										// is used for the broadcast manager.
										Intent intent = new Intent(
												AbstractBaseFragment.INTERNAL_BROADCAST);
										intent.putExtra(
												AbstractBaseFragment.INTERNAL_EVENT_KEY,
												AbstractBaseFragment.INTERNAL_EVENT.CHANNELS_UPDATED
														.toString());
										LocalBroadcastManager
												.getInstance(fragmentActivity)
												.sendBroadcast(intent);
										getOnFragmentChangeListener()
												.closeFragment();
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError vError) {
										if (!isAdded())
											return;

										// A failed save hides the loading view and clears the
										// guard so another row can be tapped.
										loadingView.setVisibility(View.GONE);
										providerRowClicked = false;
									}
								});
					}
				});

		// The adapter starts empty; rows arrive through updateUI after refreshData, which onResume
		// calls.
		setDataAdapter(new WizardProviderListFragmentAdapter(getActivity()));

		// Hide the actionbar
		rootView.findViewById(R.id.actionbar_toolbar).setVisibility(View.GONE);

		return rootView;
	};

	private void hideKeyboardIfVisible() {
		// Failures here, such as a detached fragment with no activity, are logged instead of
		// thrown.
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow(
					postalCodeEditText.getWindowToken(), 0);
		} catch (Exception e) {
			Logger.e("Soft keyboard was not hidden correctly", e);
		}
	}

	private void showKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// toggleSoftInput flips the keyboard state, so it hides a keyboard that is already
			// open.
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} catch (Exception e) {
			Logger.e("Soft keyboard was not hidden correctly", e);
		}
	}

	public void onResume() {
		super.onResume();

		// Every resume reloads the providers for the committed postalCode.
		refreshData();

		AnalyticsHelper.trackScreenView(getActivity(), "Settings / Provider");
	};

	@Override
	protected void refreshData() {
		// Clear selection from possible old rows
		this.listView.setSelectionAfterHeaderView();

		this.loadingView.setVisibility(View.VISIBLE);
		ApiFacade.getInstance().provider.getProviderModel(this.postalCode,
				new Response.Listener<ProviderModel>() {
					public void onResponse(ProviderModel response) {
						model = response;

						didTryToDownload = true;
						updateUI();
					}
				}, new Response.ErrorListener() {
					// A status below 500 yields an empty model, so the list is cleared. With no
					// networkResponse, for example on a timeout, model becomes null and the old
					// rows stay. didTryToDownload is set in every branch.
					public void onErrorResponse(VolleyError error) {
						// Client errors show an empty provider list
						if (error != null && error.networkResponse != null
								&& error.networkResponse.statusCode < 500) {
							model = new ProviderModel();
							didTryToDownload = true;
							updateUI();
						} else { // Server or network error
							model = null;
							didTryToDownload = true;
							updateUI();
						}
					}
				});
	}

	@Override
	protected void updateUI() {
		loadingView.setVisibility(View.GONE);
		if (model == null)
			return;

		// The adapter is rebuilt from scratch. A segment with no providers gets no header:
		// segments A with two providers and B with none give three rows, A's header and its two
		// providers.
		dataAdapter.clear();

		for (ProviderModel.ProviderSegment segment : model.providerSegments) {
			if (segment.providers.isEmpty())
				continue;

			dataAdapter.add(new WizardListRow(segment.label,
					segment.logoUrl));

			for (ProviderModel.Provider provider : segment.providers) {
				dataAdapter.add(new WizardListRow(provider));
			}
		}

		// Without this call the ListView would not show the rebuilt rows.
		dataAdapter.notifyDataSetChanged();
	}
}
