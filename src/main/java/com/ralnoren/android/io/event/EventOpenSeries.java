/*
 * Turns a "series/[seriesId]" path into navigation to a series page. canReadUrlComponents accepts
 * a path that has at least two parts and whose first part is "series". readUrlComponents parses
 * the second part into programSeriesId. executeWithContext then builds a SeriesPageFragment with
 * that id in its bundle and pushes it through the fragment's change listener.
 */
package com.ralnoren.android.io.event;

import android.os.Bundle;

import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.SeriesPageFragment;

public class EventOpenSeries extends Event {

  private Long programSeriesId;

  public static boolean canReadUrlComponents(String[] urlComponents) {
    // Example:
    // series/[seriesId]
    return null != urlComponents
        && urlComponents.length >= 2
        && urlComponents[0].equals("series");
  }

  public EventOpenSeries(String[] urlComponents) {
    super(urlComponents);
  }

  @Override public void executeWithContext(AbstractBaseFragment fragment) {
    if (null == fragment || null == fragment.getActivity()) {
      return;
    }

    if (null == programSeriesId) {
      return;
    }

    final SeriesPageFragment seriesPageFragment = new SeriesPageFragment();
    final Bundle args = new Bundle();
    args.putLong(SeriesPageFragment.SERIES_ID, programSeriesId);
    seriesPageFragment.initWithBundle(args);

    fragment.getOnFragmentChangeListener().pushFragment(seriesPageFragment, null, true);
  }

  @Override public void readUrlComponents(String[] urlComponents) {
    if (null != urlComponents && urlComponents.length >= 2) {
      // A non-numeric id such as "series/abc" makes parseLong throw NumberFormatException out of
      // this method.
      programSeriesId = Long.parseLong(urlComponents[1]);
    }
  }
}
