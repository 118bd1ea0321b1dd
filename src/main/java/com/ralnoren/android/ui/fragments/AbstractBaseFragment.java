/*
 * Base fragment that listens on the local broadcast manager for internal events and user events
 * and hands them to overridable hooks, and tracks whether its entry animation has finished.
 * Subclasses call the layout-taking onCreateView, which registers the receiver and restores
 * wasAnimatedIn; onDetach unregisters it and onSaveInstanceState keeps the flag. The enter
 * animation's end schedules onAnimationEnded, which sets wasAnimatedIn for subclasses to read.
 */
package com.ralnoren.android.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.UserEvent;

import java.util.Timer;
import java.util.TimerTask;

public class AbstractBaseFragment extends Fragment {

	// keys for saved instance state variables
	private static String ANIMATED_IN = "wasAnimatedIn";

	// Internal broadcasting
	public static final String INTERNAL_BROADCAST = "internal-broadcast";

	public static final String INTERNAL_EVENT_KEY = "internal-event";
	public enum INTERNAL_EVENT {
		UNKNOWN,
		CHANNELS_UPDATED,
		LEFT_MENU_OPENED,
		LEFT_MENU_CLOSED,
		RIGHT_MENU_OPENED,
		RIGHT_MENU_CLOSED,
		DYNAMIC_SECTIONS_UPDATED
	}
	public enum CONTEXT_MENU {
		CHANNEL_PAGE,
		FILTER_PAGE,
		SERIES_PAGE,
		WATCHLIST_PAGE,
		SETTINGS_PAGE
	}

	// local variables
	public boolean wasAnimatedIn;

	/**
	 * Broadcasts arriving while the fragment is not added are dropped; an intent carrying both
	 * keys is treated as internal only.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() != null && isAdded()) {
				// internal broadcasting
				if (intent.hasExtra(INTERNAL_EVENT_KEY)) {
					onInternalEvent(INTERNAL_EVENT.valueOf(intent.getStringExtra(INTERNAL_EVENT_KEY)));
				}
				// external (social) broadcasting
				else if (intent.hasExtra(ApiUserFacade.USER_INTENT_KEY_GENERAL)) {
					onUserEvent(UserEvent.valueOf(intent.getStringExtra(ApiUserFacade.USER_INTENT_KEY_GENERAL)), intent.getExtras());
				}
			}
		}
	};


	/**
	 * Both hooks do nothing here; subclasses override the ones they need.
	 */
	protected void onInternalEvent(INTERNAL_EVENT event) {

	}
	protected void onUserEvent(UserEvent event, Bundle args) {

	}

	/**
	 * A listener to register for callbacks to make fragment changes in the containing activity.
	 */
	public interface OnFragmentChangeListener {
		void pushFragment(AbstractBaseFragment fragment);
		void pushFragment(AbstractBaseFragment fragment, String title);
		void pushFragment(AbstractBaseFragment fragment, String title, boolean slideInRight);
		void pushFragmentAfterCloseAnimation(AbstractBaseFragment fragment);
		void openFragment(AbstractBaseFragment fragment);
		void openRightNavigationDrawer(boolean open);
		void toggleRightNavigationDrawer();
		boolean closeFragment();
		void popToRoot();
		boolean isFragmentOnTop(AbstractBaseFragment fragment);
	}

	/**
	 * Not a Fragment override, since it takes an extra layoutId; subclasses call it from their own
	 * onCreateView. A null container returns null before any receiver is registered.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		if(container == null) {
			return null;
		}

		// The same receiver is registered under two filters. The single unregister in onDetach
		// removes both; a view made again while attached first drops the earlier registration.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
				new IntentFilter(INTERNAL_BROADCAST));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
				new IntentFilter(ApiUserFacade.USER_INTENT_BROADCAST));

		// Restores the flag written by onSaveInstanceState so a recreated fragment does not wait
		// for an entry animation again.
		if (savedInstanceState != null && savedInstanceState.containsKey(ANIMATED_IN)) {
			wasAnimatedIn = savedInstanceState.getBoolean(ANIMATED_IN);
		}

		// Inflated with no parent, so layout parameters set on the layout's root are not applied.
		return inflater.inflate(layoutId, null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Called before the activity reference is cleared in detach, so getActivity still gives
		// the context that registered the receiver.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(ANIMATED_IN, wasAnimatedIn);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit,enter, nextAnim);
		// When the superclass supplies no animation but a resource id was given, the resource is
		// loaded so the end listener below can still be attached.
		if (anim == null && nextAnim!=0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		}

		if(anim != null) {
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// A new Timer thread is started on every animation end and ends after its one
					// run. onAnimationEnded runs about 100 ms later on the UI thread, and only if
					// the fragment still has an activity.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Cancelling inside the only run lets the Timer's thread end once this
							// task finishes.
							timer.cancel();
							FragmentActivity activity = getActivity();
							if(activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onAnimationEnded();
									}
								});
							}
						}
					}, 100);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		}

		return anim;
	}

	public OnFragmentChangeListener getOnFragmentChangeListener() {
		// Throws ClassCastException if the hosting activity does not implement
		// OnFragmentChangeListener, and returns null while detached.
		return (OnFragmentChangeListener) getActivity();
	}

	public void onAnimationEnded() {
		wasAnimatedIn = true;
	}

	public boolean isSame(AbstractBaseFragment fragment) {
		// Identity comparison: two distinct instances with the same content are not the same.
		return this == fragment;
	}

	public boolean onBackPressed() {
		return false;
	}
}
