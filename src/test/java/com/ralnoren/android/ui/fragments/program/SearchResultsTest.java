/*
 * Runs searches through the action bar's search view, or through a search intent, and checks the
 * results screen. Results come in a SeparatedListAdapter with one section per day, keyed by the
 * uppercased day label. The first test checks that each row's start falls on its section's day and
 * that tapping a row opens the program page. The other tests cover an empty result, a blank query
 * sent by intent, and SearchModel's grouping when a day reappears further down the server's list.
 */
package com.ralnoren.android.ui.fragments.program;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static com.ralnoren.android.SignedInUser.runAnimations;
import static com.ralnoren.android.ui.fragments.Screens.text;
import static com.ralnoren.android.ui.fragments.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.api.model.broadcast.SearchModel;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.widget.SeparatedListAdapter;
import com.ralnoren.android.util.TimeHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search results: broadcasts found, in one section per day; a row opens its program. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {

    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void resultsAreGroupedByDayAndARowOpensItsProgram() {
        MainActivity activity = search("Harbour");
        ListView list = activity.findViewById(R.id.content_list);
        runAnimations(() -> list.getVisibility() == View.VISIBLE && list.getCount() > 0);

        SeparatedListAdapter results = (SeparatedListAdapter) list.getAdapter();
        // More than one section means the results span at least two days.
        assertTrue(results.sections.size() > 1);
        for (String day : results.sections.keySet()) {
            Adapter section = results.sections.get(day);
            for (int i = 0; i < section.getCount(); i++) {
                long start = ((SearchModel.Broadcast) section.getItem(i)).programStart;
                // A row belongs to the section whose key is its own start day, formatted and
                // uppercased.
                assertEquals(day, TimeHelper.formatDayForTimestamp(start, false).toUpperCase());
            }
        }
        // Position 0 holds the first section's key itself, so the map's key order matches the
        // display order.
        assertEquals(results.sections.keySet().iterator().next(), list.getItemAtPosition(0));

        // Position 1 is the first broadcast under the first day header.
        SearchModel.Broadcast first = (SearchModel.Broadcast) list.getItemAtPosition(1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor(() -> top(activity) instanceof ProgramPageFragment);
        runAnimations(() -> first.programTitle.equals(text(activity, R.id.program_title)));
    }

    @Test
    public void searchThatFindsNothingShowsNoRowsNoErrorAndStopsLoading() {
        MainActivity activity = search("Xylophone");
        runAnimations(() -> activity.findViewById(R.id.loading_container).getVisibility() == View.GONE);
        // Nothing found shows neither the list nor the error view. Only the loading view has
        // ended.
        assertEquals(View.GONE, activity.findViewById(R.id.content_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.error_container).getVisibility());
    }

    @Test
    public void blankSearchIsRefusedWithTheErrorView() {
        // The search view submits no blank query; a search intent (as a program page sends) can.
        SignedInUser.withProvider("0");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchResultsFragment.SEARCH_QUERY, "   ");
        // setup() takes the activity through create, start and resume with the search intent as
        // its launch intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> top(activity) instanceof SearchResultsFragment);
        runAnimations(() -> activity.findViewById(R.id.error_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.content_list).getVisibility());
    }

    @Test
    public void aDayThatComesBackInTheResultsKeepsItsEarlierBroadcasts() throws JSONException {
        // In seconds: 01:00 today. +7200 is 03:00 the same day, and +86400 falls on the next day.
        long today = TimeHelper.getStartOfDayInMs(0) / 1000 + 3600;
        SearchModel found = SearchModel.fromJSONArray(new JSONArray()
                .put(found("a", today)).put(found("b", today + 86400)).put(found("c", today + 7200)));
        // Results a and c share today's section even with b, from the next day, between them.
        // SearchModel keys by the label without uppercasing.
        assertEquals(2, found.sections.get(TimeHelper.formatDayForTimestamp(today * 1000, false)).size());
    }

    /** A search result as the search call gives it (times in seconds). */
    private static JSONObject found(String id, long start) throws JSONException {
        // Each result's title is its id and it lasts 30 minutes.
        return new JSONObject().put("p_id", id).put("p_title", id).put("p_start", start).put("p_end", start + 1800);
    }

    /** Types the query into the action bar's search view and submits it. */
    private static MainActivity search(String query) {
        SignedInUser.withProvider("0");
        MainActivity activity = SignedInUser.startMain();
        // The menu can be filled in after startup, so the test waits for the search item to exist.
        waitFor(() -> activity.toolbar.getMenu().findItem(R.id.menu_search) != null);
        MenuItem item = activity.toolbar.getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        // Also waits for the error container, so callers can read its visibility right away.
        waitFor(() -> top(activity) instanceof SearchResultsFragment && activity.findViewById(R.id.error_container) != null);
        return activity;
    }
}
