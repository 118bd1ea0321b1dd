/*
 * Base list fragment that switches one layout between a list, a full loading view, a loading
 * overlay over the list and an error view with a retry button. onCreateView looks the four views
 * up by id; the show methods then set their visibilities, and the retry button calls refreshData.
 * After the entry animation, onAnimationEnded calls updateUI only when shouldUpdateUI holds.
 */
package com.ralnoren.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralnoren.android.R;

public abstract class AbstractListViewFragment<L extends ListView , A extends ListAdapter> extends AbstractBaseFragment {

	/* Views */
	protected View loadingView;
	protected View loadingViewOverlay;
	protected View errorView;
	protected L listView;

	/* Data */
	protected A dataAdapter;

	/* Helper */
	protected boolean didTryToDownload = false;

	protected AbstractListViewFragment() {

	}

	protected abstract void refreshData();
	protected abstract void updateUI();

	@Override
	public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState, int layoutId) {

		View view = super.onCreateView(inflater, container, savedInstanceState, layoutId);

		if(view != null) {
			errorView = view.findViewById(R.id.error_container);

			loadingView = view.findViewById(R.id.loading_container);
			loadingViewOverlay = view.findViewById(R.id.loading_container_overlay);

            // Unchecked cast to the type parameter; a content_list of another ListView subclass
            // fails only where it is used as L.
            listView = (L) view.findViewById(R.id.content_list);
		}

		return view;
	}

	protected void setDataAdapter(A dataAdapter) {
		this.dataAdapter = dataAdapter;
        // listView is set in onCreateView, so this must be called after the view exists.
        listView.setAdapter(dataAdapter);
	}

	protected void showLoadingView() {
        if(errorView != null && listView != null && loadingViewOverlay != null && loadingView != null) {
			boolean isErrorViewShown = errorView.getVisibility() == View.VISIBLE;

			errorView.setVisibility(View.GONE);

			// The overlay keeps the list visible only when no error was shown and there are rows
			// besides headers; for example 2 headers and a count of 2 give 0 rows, so the full
			// loading view is shown.
			if(isErrorViewShown == false && listView.getCount() - listView.getHeaderViewsCount() > 0) {
				listView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				loadingViewOverlay.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.GONE);
				loadingViewOverlay.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void showContentView() {

		errorView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		// Coming from the full loading view the list fades in; coming from the overlay the list
		// stayed visible, so only the overlay is hidden.
		if(loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
			loadingViewOverlay.setVisibility(View.GONE);

			listView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.content_fade_in));
		} else if(loadingViewOverlay.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);

			loadingViewOverlay.clearAnimation();
			loadingViewOverlay.setVisibility(View.GONE);
		}
	}

	protected void showErrorView() {

		loadingView.clearAnimation();
		loadingViewOverlay.clearAnimation();

		loadingView.setVisibility(View.GONE);
		loadingViewOverlay.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);

		errorView.setVisibility(View.VISIBLE);

		// The listener is set on every call, replacing the earlier one, so each tap calls
		// refreshData once.
		Button retryButton = (Button) errorView.findViewById(R.id.button_retry);
		if(retryButton != null) {
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					refreshData();
				}
			});
		}
	}

	protected void hideAllViews() {

		loadingView.clearAnimation();
		loadingViewOverlay.clearAnimation();

		loadingView.setVisibility(View.GONE);
		loadingViewOverlay.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);

		errorView.setVisibility(View.GONE);
	}

	/**
	 * didTryToDownload starts false and nothing in this class sets it, so updateUI is skipped
	 * until it is set and the entry animation has ended.
	 */
	protected boolean shouldUpdateUI() {
		return getActivity() != null && wasAnimatedIn && isAdded() && didTryToDownload;
	}

	public void onAnimationEnded() {
		super.onAnimationEnded();

		// Runs after the superclass has set wasAnimatedIn, so the check sees the animation as
		// finished.
		if(shouldUpdateUI()) updateUI();
	}
}
