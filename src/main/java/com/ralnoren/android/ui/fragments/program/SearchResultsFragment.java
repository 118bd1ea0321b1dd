/*
 * Shows the broadcasts that match a search query as a list split into dated sections, and opens a
 * tapped broadcast on a program page. Each resume cancels outstanding broadcast requests, shows
 * the loading view and requests the search. Either callback stores its result in model, marks the
 * download as tried and calls updateUI. updateUI rebuilds the SeparatedListAdapter with one
 * SearchResultsDataAdapter per section, and each row shows a colour bar, a title, a start time and
 * a description line built from the intro and channel names. The query comes from initWithBundle
 * and is kept in saved state.
 */
package com.ralnoren.android.ui.fragments.program;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.SearchModel;
import com.ralnoren.android.ui.fragments.AbstractListViewFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.ui.widget.SeparatedListAdapter;
import com.ralnoren.android.ui.widget.TopAlignSuperscriptSpan;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

public class SearchResultsFragment extends AbstractListViewFragment<ListView, SeparatedListAdapter> {

    public static final String SEARCH_QUERY = "query";

    /**
     * Set through initWithBundle; a bundle without the key leaves the earlier value in place.
     */
    private String query;

    /**
     * Last search response; it is null before the first response and after a failed request, and
     * updateUI shows that case as the error view.
     */
    private SearchModel model = null;

    public void initWithBundle(Bundle bundle) {

        if (bundle != null) {

            if (bundle.containsKey(SEARCH_QUERY)) {

                query = bundle.getString(SEARCH_QUERY);
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_search_results);
        // Saved state is null on first creation, so the query the caller set before the push stays
        // in place.
        initWithBundle(savedInstanceState);

        setDataAdapter(new SeparatedListAdapter(getActivity()));

        ActionBarHelper.setActionBarTitle(((AppCompatActivity) getActivity()).getSupportActionBar(), R.string.search_header, null);

        // Register the listener
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                v.setSelected(true);
                // The tapped item is read through the list's adapter, which maps the position into
                // its sections.
                SearchModel.Broadcast item = (SearchModel.Broadcast) parent.getItemAtPosition(position);

                // The new model carries only id, type, start, end and channels; title and intro
                // are not copied, so the program page starts from this partial model.
                ProgramModel m = new ProgramModel();
                m.programId = item.programId;
                m.programType = item.programType;
                m.programStart = item.programStart;
                m.programEnd = item.programEnd;
                m.channels.addAll(item.channels.values());

                ArrayList<ProgramModel> programs = new ArrayList<ProgramModel> ();
                programs.add(m);

                ProgramPageFragment programFragment = new ProgramPageFragment();
                Bundle bundle = new Bundle();
                // A single-item list at index 0 makes the program page show just this broadcast,
                // with no paging to neighbours.
                bundle.putInt(ProgramPageFragment.PROGRAM_CURRENT_INDEX, 0);
                bundle.putSerializable(ProgramPageFragment.PROGRAM_PROGRAMS, programs);
                // Fields are set directly before the push because the new fragment's onCreateView
                // gets no saved state on first creation.
                programFragment.initWithBundle(bundle);

                getOnFragmentChangeListener().pushFragment(programFragment, null, true);
            }
        });

        setHasOptionsMenu(true);
        return v;
    }

    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (query != null) {
            outState.putString(SEARCH_QUERY, query);
        }
    }

    public void onResume() {

        super.onResume();

        // Searching again on every resume keeps the results current after returning from a program
        // page.
        refreshData();

        // Together with the screen view in refreshData, each resume records two screen views.
        AnalyticsHelper.trackScreenView(getActivity(), "Search");
    }

    public void refreshData() {

        showLoadingView();
        // Drops outstanding broadcast requests so an earlier answer cannot overwrite this search's
        // result.
        ApiFacade.getInstance().broadcast.cancelAll();

        AnalyticsHelper.trackScreenView(getActivity(), "Search / " + query);
        ApiFacade.getInstance().broadcast.getSearchBroadcasts(query, new Response.Listener<SearchModel>() {
            @Override
            public void onResponse(SearchModel searchModel) {

                // The response can arrive after the fragment is detached, when its views and
                // activity must not be touched.
                if (! isAdded()) {
                    return;
                }

                model = searchModel;

                didTryToDownload = true;
                updateUI();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (! isAdded()) {
                    return;
                }

                // A failed request clears any earlier result so updateUI shows the error view.
                model = null;

                didTryToDownload = true;
                updateUI();
            }
        });
    }

    protected void updateUI() {

        if (! shouldUpdateUI()) {
            return;
        }

        // There are three outcomes: results fill the list and show the content view, an empty
        // result clears the list and hides every state view, and a missing model shows the error
        // view.
        if (model != null) {
            if (!model.sections.isEmpty()) {
                SeparatedListAdapter listAdapter = (SeparatedListAdapter) listView.getAdapter();
                // The existing adapter is emptied and refilled rather than replaced; setting it on
                // the list again makes the list rebuild its rows.
                listAdapter.headers.clear();
                listAdapter.sections.clear();

                // Sections are added in the key order of model.sections, and each key becomes a
                // header over its broadcasts.
                for (String dateKey : model.sections.keySet()) {

                    SearchResultsDataAdapter dataAdapter = new SearchResultsDataAdapter(getActivity());
                    ArrayList<SearchModel.Broadcast> broadcasts = model.sections.get(dateKey);

                    for (SearchModel.Broadcast b : broadcasts) {
                        dataAdapter.add(b);
                    }
                    listAdapter.addSection(dateKey, dataAdapter);
                }
                listView.setAdapter(listAdapter);

                showContentView();
            } else {
                SeparatedListAdapter listAdapter = (SeparatedListAdapter) listView.getAdapter();
                listAdapter.headers.clear();
                listAdapter.sections.clear();
                listAdapter.notifyDataSetChanged();
                listView.setAdapter(listAdapter);

                // With no matches, none of the loading, content or error views stays visible.
                hideAllViews();
            }
        } else {
            showErrorView();
        }


    }

    // Cache UI elements to optimize the list scroll performance
    private static class ViewHolder {
        public TextView programTitle;
        public TextView programTime;
        public TextView description;
        public ImageView colorBar;

    }

    /**
     * Looks up the four row views once per inflated row; the holder is then kept as the row's tag.
     */
    private ViewHolder initViewHolder(View v) {

        ViewHolder holder = new ViewHolder();

        holder.programTime = (TextView) v.findViewById(R.id.program_time);
        holder.programTitle = (TextView) v.findViewById(R.id.program_title);
        holder.description = (TextView) v.findViewById(R.id.program_text);
        holder.colorBar = (ImageView) v.findViewById(R.id.color_bar);

        return holder;
    }

    public class SearchResultsDataAdapter extends ArrayAdapter<SearchModel.Broadcast> {

        private LayoutInflater layoutInflater;
        private String connectingWord;

        public SearchResultsDataAdapter(Context context) {

            super(context, R.layout.list_search_results_row);
            // Uses the fragment's activity inflater, and reads the connecting word once per
            // adapter instead of once per row.
            layoutInflater = getActivity().getLayoutInflater();
            connectingWord = context.getResources().getString(R.string.list_rows_connecting_word);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            View rowView = convertView;

            // A recycled row already carries its holder in its tag; a new row is inflated and
            // tagged.
            if (rowView == null) {
                rowView = layoutInflater.inflate(R.layout.list_search_results_row, parent, false);
                viewHolder = initViewHolder(rowView);
                rowView.setTag(viewHolder);
            }
            else {

                viewHolder = (ViewHolder) rowView.getTag();
            }

            SearchModel.Broadcast broadcast = getItem(position);

            // A null item leaves the row as it was.
            if (broadcast == null) {
                return rowView;
            }

            viewHolder.colorBar.setBackgroundResource(UiHelper.getProgramTypeColor(broadcast.programType));
            viewHolder.programTitle.setText(broadcast.programTitle);

            String time = TimeHelper.format(broadcast.programStart, TimeHelper.Format.ONLY_TIME);

            // In a 12-hour format the last two characters are raised and shrunk; for "7:30 PM" the
            // span covers indices 5 to 7, the "PM". Other formats are shown unchanged.
            if (time.toLowerCase().endsWith("am") || time.toLowerCase().endsWith("pm")) {
                SpannableString spanTime = new SpannableString(time);
                spanTime.setSpan(new TopAlignSuperscriptSpan(UiHelper.AMPMSIZEFACTOR, UiHelper.AMPMSUPERFACTOR), time.length() - 2, time.length(), 0);
                viewHolder.programTime.setText(spanTime);
            }
            else {
                viewHolder.programTime.setText(time);
            }

            String programIntro = broadcast.programIntro;

            // A missing intro falls back to the program type name. Otherwise one trailing period
            // is dropped so the sentence can go on; for example, "A comedy." becomes "A comedy"
            // before the connecting word and channel names are added.
            if (broadcast.programIntro == null || broadcast.programIntro.equals("")) {
                programIntro = UiHelper.getProgramTypeString(getResources(), broadcast.programType);
            }
            else {

                if (programIntro.endsWith(".")) {
                    programIntro = programIntro.substring(0, programIntro.length() - 1);
                }
            }

            viewHolder.description.setText(programIntro + " " + connectingWord + " " + broadcast.getChannelNames());
            return rowView;
        }

    }
}
