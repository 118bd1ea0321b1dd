/*
 * Runs app startup: it records the first installed version, runs an anonymous login and then a
 * wizard through an OperationManager, and shows a retry dialog if they fail. On success it decides
 * whether ads are shown, using the cached subscription flag, the server's user flag and an
 * asynchronous billing inventory query. It then builds the MainActivity intent. When ads are on
 * and this is not the first launch, it first polls for the MoPub SDK and requests an interstitial
 * under a 15 second timeout. The flag interstitialHasBeenLoaded and the shared handler coordinate
 * those paths so that performStartApp normally runs once.
 */
package com.ralnoren.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.mopub.common.MoPub;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.mediation.AdSpaceType;
import com.ralnoren.android.ads.mediation.AdsFacade;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.User;
import com.ralnoren.android.io.tasks.AdvancedOperation;
import com.ralnoren.android.io.tasks.AnonymousLoginOperation;
import com.ralnoren.android.io.tasks.OperationManager;
import com.ralnoren.android.io.tasks.WizardOperation;
import com.ralnoren.android.marketspecific.Settings;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.billing.IabHelper;
import com.ralnoren.android.util.billing.IabResult;
import com.ralnoren.android.util.billing.Inventory;

/**
 * Acts as the listener for its own OperationManager and hosts the fragments that operations open,
 * placing them in the launch_fragment container.
 */
public class LaunchActivity extends AppCompatActivity implements OperationManager.OperationManagerListener, AdvancedOperation.OperationFragmentManager
{
	/**
	 * Only permission results carrying this code update the denied-location preference.
	 */
	public static final int REQUEST_LOCATION_PERMISSIONS_CODE = 700;
	
	/**
	 * Unboxed to a long when passed as the postDelayed delay.
	 */
	private final static Integer INTERSTITIAL_LOADING_TIMEOUT_MS = 15_000; // 15 seconds
	
	private OperationManager manager = null;
	
	/**
	 * Static, so the value lives for the whole process rather than one activity instance. A true
	 * value suppresses the startup interstitial.
	 */
	public static boolean firstLaunch = false;
	
	private IabHelper billingHelper;
	
	private AdsFacade adsFacade;
	
	/**
	 * Set to true by any interstitial outcome, or when the SDK wait gives up. The timeout runnable
	 * does nothing once it is true.
	 */
	private boolean interstitialHasBeenLoaded = false;
	
	// Runs the interstitial timeout and the waits for the ad SDK; cleared when the screen closes.
	private final Handler handler = new Handler();
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		Logger.d("Starting app");
		final Context applicationContext = getApplicationContext();
		final String firstVersionInstalled = ApplicationProperties.getFirstVersionInstalled(applicationContext);
		// A null value means no version was ever stored, which is treated as the user's first
		// session.
		if (firstVersionInstalled == null)
		{
			try
			{
				// If the package lookup throws, nothing is stored and the static firstLaunch keeps
				// whatever value it already had.
				ApplicationProperties.setFirstVersionInstalledVariable(applicationContext, applicationContext.getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionName);
				firstLaunch = true;
				Logger.i("firstVersionInstalled = never: this is the first session of the user");
			}
			catch (PackageManager.NameNotFoundException nnfe)
			{
				Logger.e("Could not find package name: ", nnfe);
			}
		}
		else
		{
			firstLaunch = false;
			Logger.i("firstVersionInstalled = " + firstVersionInstalled);
		}
		
		// The manager gets this activity as its listener, so the result arrives in
		// operationManagerCompleted or operationManagerFailed.
		manager = new OperationManager(this);
		adsFacade = new AdsFacade(this, AdSpaceType.LAUNCH_INTERSTITIAL);
		
		manager.clear();
		manager.addOperation(new AnonymousLoginOperation());
		manager.addOperation(new WizardOperation(this, this));
		manager.begin();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == REQUEST_LOCATION_PERMISSIONS_CODE)
		{
			// An empty grantResults counts as a denial, and only the first permission's result is
			// checked.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				// Permission is granted, update the flag
				ApplicationProperties.setDeniedLocation(this, false);
			}
			else
			{
				ApplicationProperties.setDeniedLocation(this, true);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Finishes instead of using the default back handling, so back closes the screen rather
		// than popping wizard fragments off the back stack.
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops pending timeout and SDK-wait runnables so they cannot call performStartApp after
		// the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		adsFacade.onDestroy();
		if (billingHelper != null)
		{
			try
			{
				// Any exception from dispose is swallowed, and the field is nulled either way.
				billingHelper.dispose();
			}
			catch (Exception e)
			{
				// ignored
			}
		}
		billingHelper = null;
	}
	
	@Override
	public void operationManagerFailed()
	{
		// No dialog is built for an activity that is already closing.
		if (!isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_connection_error_title);
			builder.setMessage(R.string.dialog_connection_error_message);
			builder.setPositiveButton(R.string.dialog_button_retry, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Retry restarts the same manager with the operations already added in
					// onCreate.
					manager.begin();
				}
			});
			final AlertDialog dialog = builder.create();
			// Returning true for every key makes the dialog uncancellable; back closes the
			// activity and all other keys are ignored.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						//Kill the current activity
						finish();
					}
					return true; // Consumes the event
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * Startup only proceeds through startTheApp from the billing callbacks. If queryInventoryAsync
	 * throws, the app starts with the cached ad decision, as on a failed billing setup.
	 */
	public void operationManagerCompleted(final Bundle bundle)
	{
		Crashlytics.log("LaunchActivity.operationManagerCompleted " + System.currentTimeMillis());
		// Initialize subscription status here
		final boolean isAdfreeSubscriber = ApplicationProperties.isAdFreeSubscriber(this);
		// This cached decision stands if billing setup or the inventory query fails.
		AdsFacade.setAdsAreEnabled(!isAdfreeSubscriber);
		Crashlytics.log("Cached subscription status :: Subscriber = " + isAdfreeSubscriber);
		final User user = ApiUserFacade.getInstance().getUser();
		// The server flag can only turn ads off here. For example, a cached non-subscriber whose
		// server user is ad free ends up with ads disabled.
		if (user.isAdFree())
		{
			Logger.w("User marked as ad free from server");
			AdsFacade.setAdsAreEnabled(!user.isAdFree());
		}
		
		// Setup is asynchronous, so startup continues only inside the listener below.
		billingHelper = new IabHelper(this, Settings.getBillingLicenseKey());
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				Crashlytics.log("LaunchActivity.operationManagerCompleted :: got response from billing " + System.currentTimeMillis());
				if (!result.isSuccess())
				{
					Logger.w("In-app Billing setup failed: " + result);
					Settings.setBillingAvailable(false);
					// Ads keep the cached and server-based setting decided above.
					startTheApp(bundle);
					Crashlytics.logException(new RuntimeException("In-app Billing setup failed"));
				}
				else
				{
					Logger.d("In-app Billing is set up OK");
					Settings.setBillingAvailable(true);
					try
					{
						billingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
						{
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inv)
							{
								if (result.isSuccess())
								{
									// Either subscription counts. The result is cached for the
									// next launch's initial decision.
									final boolean premium = inv.hasPurchase("sub.adfree.monthly") || inv.hasPurchase("sub.adfree.yearly");
									ApplicationProperties.setAdfreeSubscriber(LaunchActivity.this, premium);
									// Ad free from the server or a verified subscription is present.
									if ((ApiUserFacade.getInstance().getUser().isAdFree()) || (premium))
									{
										AdsFacade.setAdsAreEnabled(false);
									}
									else
									{
										AdsFacade.setAdsAreEnabled(true);
									}
									Logger.d("isAdfreeSubscriber via subscription = " + premium);
								}
								else
								{
									// On a failed query the earlier ad decision is kept and
									// startup still proceeds.
									Crashlytics.logException(new RuntimeException("onQueryInventoryFinished failure"));
								}
								startTheApp(bundle);
							}
						});
					}
					catch (Exception e)
					{
						startTheApp(bundle);
					}
				}
			}
		});
	}
	
	private void startTheApp(final Bundle bundle)
	{
		final Intent intentToStart = new Intent(this, MainActivity.class);
		final Bundle startBundle = new Bundle();
		// Launch extras go in first and the operation bundle second, so on duplicate keys the
		// operation bundle's values win.
		if ((getIntent() != null) && (getIntent().getExtras() != null))
		{
			startBundle.putAll(getIntent().getExtras());
		}
		if (bundle != null)
		{
			startBundle.putAll(bundle);
		}
		intentToStart.putExtras(startBundle);
		// A first launch always skips the interstitial and starts straight away.
		if ((!firstLaunch) && (AdsFacade.areAdsEnabled()))
		{
			Logger.d("Advertising :: AdsFacade :: Requesting interstitial");
			Crashlytics.log("LaunchActivity :: interstitial Requested");
			// Start the app anyway if the interstitial has not loaded in time
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// This flag is set by every listener outcome (loaded, closed, failed, or a
					// thrown request) and when the wait for the SDK gives up, so the timeout only
					// fires when none of them arrived within 15 seconds. Once an ad has loaded, the
					// timeout leaves it alone and startup waits for interstitialClosed.
					if (!interstitialHasBeenLoaded)
					{
						try
						{
							Crashlytics.log("LaunchActivity :: Triggering interstitial timeout");
							Logger.d("Advertising :: Triggering interstitial timeout");
							adsFacade.cancelInterstitialAd();
							// The ad is cancelled before starting, so a late load does not show
							// over MainActivity.
							performStartApp(intentToStart);
						}
						catch (Exception e)
						{
							Logger.d("Advertising :: Error when triggering interstitial timeout");
							Crashlytics.log("Error when timing out interstitial ad");
							Crashlytics.logException(e);
						}
					}
				}
			}, INTERSTITIAL_LOADING_TIMEOUT_MS);

			// Polling starts at attempt 1.
			requestStartupInterstitialAd(intentToStart, 1);
		}
		else
		{
			performStartApp(intentToStart);
		}
	}
	
	private void requestStartupInterstitialAd(final Intent intentToStart, int attempt)
	{
		if (!(MoPub.isSdkInitialized()))
		{
			// Each attempt from 1 to 80 reschedules after 25 ms, so attempt 81 gives up after
			// about 80 × 25 = 2000 ms.
			if (attempt > 80)
			{
				Logger.d("Advertising :: AdsFacade :: MoPub failed to init within given timeframe");
				Crashlytics.logException(new RuntimeException("MoPub failed to init within given timeframe"));
				// Setting the flag turns the still-pending 15 second timeout into a no-op, so the
				// app is not started twice.
				interstitialHasBeenLoaded = true;
				performStartApp(intentToStart);
			}
			else
			{
				Logger.d("Advertising :: AdsFacade :: Waiting for init of MoPub SDK... attempt " + attempt);
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						requestStartupInterstitialAd(intentToStart, attempt + 1);
					}
				}, 25);
			}
		}
		else
		{
			try
			{
				adsFacade.requestInterstitial(new AdsFacade.InterstitialListener()
				{
					@Override
					public void interstitialLoaded()
					{
						interstitialHasBeenLoaded = true;
						Logger.d("Advertising :: AdsFacade :: Interstitial loaded");
						Crashlytics.log("LaunchActivity :: Interstitial loaded");
					}
					
					@Override
					public void interstitialClosed()
					{
						interstitialHasBeenLoaded = true;
						Logger.d("Advertising :: AdsFacade :: Interstitial closed");
						Crashlytics.log("LaunchActivity :: Interstitial closed");
						// After an ad has been shown, closing it is the point where startup
						// continues.
						performStartApp(intentToStart);
					}
					
					@Override
					public void interstitialFailed()
					{
						interstitialHasBeenLoaded = true;
						Crashlytics.log("LaunchActivity :: Interstitial Failed");
						Logger.d("Advertising :: AdsFacade :: Interstitial Failed");
						performStartApp(intentToStart);
					}
				});
			}
			catch (Exception e)
			{
				// A thrown request is handled like a failed load: the flag is set and the app
				// starts.
				interstitialHasBeenLoaded = true;
				Crashlytics.log("Error when loading interstitial ad");
				Crashlytics.logException(e);
				performStartApp(intentToStart);
			}
		}
	}
	
	private void performStartApp(Intent intentToStart)
	{
		//Record when the application was last used
		ApplicationProperties.setAppLastUsed(getApplicationContext());
		
		startActivity(intentToStart);
		// Finishing removes the launch screen, so back from MainActivity does not return to it.
		finish();
		
		// Called after startActivity and finish so the fade animations apply to this transition.
		overridePendingTransition(R.anim.launch_fade_in, R.anim.activity_fade_out);
	}
	
	@Override
	public void operationOpenFragment(final AbstractBaseFragment fragment, String tag)
	{
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.launch_fade_in, R.anim.activity_fade_out);
		try
		{
			// Each fragment replaces the container's current one and gets a back-stack entry under
			// its tag. commitAllowingStateLoss lets the commit go ahead even after the activity
			// state has been saved.
			transaction.replace(R.id.launch_fragment, fragment, tag)
					.addToBackStack(tag)
					.commitAllowingStateLoss();
		}
		catch (Exception e)
		{
			// If the transaction throws, the launch screen is closed rather than left without a
			// fragment.
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding any items.
		return true;
	}
	
}
