/*
 * Pages sideways through a list of programs, with one child ProgramFragment per list entry, and
 * keeps the action bar title, subtitle and analytics screen view in step with the selected page.
 * The list and selected index come in through initWithBundle, either from the caller before the
 * fragment is shown or from saved state in onCreateView, and are written back in
 * onSaveInstanceState. The pager adapter fills the shared programFragments list as it creates
 * pages, so animation-end events can be passed on to them. Each page may replace its list entry
 * with a fuller model once it has loaded. A banner ad is loaded when ads are enabled and destroyed
 * with the fragment.
 */
package com.ralnoren.android.ui.fragments.program;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.mopub.mobileads.MoPubView;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.mediation.AdSpaceType;
import com.ralnoren.android.ads.mediation.AdsFacade;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.marketspecific.ads.MoPubKeys;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

public class ProgramPageFragment extends AbstractBaseFragment {
    public static final String PROGRAM_PROGRAMS = "program_programs";

    public static final String PROGRAM_CURRENT_INDEX = "program_current_index";

    /**
     * Programs shown by the pager, indexed the same as pager positions and as programFragments.
     */
    private ArrayList<ProgramModel> navigation;
    /**
     * Position of the selected page, updated on every page change so that saved state, isSame and
     * the title refresh in the page listener all refer to the visible program.
     */
    private int currentItemIndex;
    private MoPubView programPageBanner;
    /**
     * One slot per pager position, null until getItem creates that page.
     */
    private ArrayList<ProgramFragment> programFragments = new ArrayList<ProgramFragment> ();

    /**
     * A null bundle leaves the fields unchanged, so onCreateView can pass a null saved state
     * without losing values the caller set earlier.
     */
    public void initWithBundle(Bundle bundle) {

        if (bundle != null) {

            navigation = (ArrayList<ProgramModel>) bundle.getSerializable(PROGRAM_PROGRAMS);
            currentItemIndex = bundle.getInt(PROGRAM_CURRENT_INDEX);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

        View v = super.onCreateView(inflater, viewGroup, bundle, R.layout.fragment_page_program);

        if (v == null) {

            return null;
        }

        initWithBundle(bundle);

        setHasOptionsMenu(true);
        ActionBarHelper.setActionBarShowTitle(((AppCompatActivity) getActivity()).getSupportActionBar(), true);

        // Ad setup failures are reported to Crashlytics and swallowed so the pager is still built;
        // the banner stays null when ads are off, and onDestroy checks for that.
        try {
            if (AdsFacade.areAdsEnabled()) {
                programPageBanner = (MoPubView) v.findViewById(R.id.program_page_banner);
                String adId = MoPubKeys.adSpaceIds.get(AdSpaceType.PROGRAM);
                programPageBanner.setAdUnitId(adId);
                programPageBanner.loadAd();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Instantiate a ViewPager and a PagerAdapter.
        ProgramPagerAdapter pagerAdapter = new ProgramPagerAdapter(getChildFragmentManager());
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // The selection is set before the listener is attached, so it never reaches
        // onPageSelected; the two calls after the listener handle the first page instead.
        viewPager.setCurrentItem(currentItemIndex);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            public void onPageSelected(int position) {

                currentItemIndex = position;
                logProgramIndex(position);
                setActionBarTitle(position);
            }
        });

        setActionBarTitle(currentItemIndex);
        logProgramIndex(currentItemIndex);

        return v;
    }

    @Override
    public void onAnimationEnded() {
        super.onAnimationEnded();

        // Slots for pages not yet created are still null and are skipped.
        for (ProgramFragment fragment : programFragments) {
            if (fragment != null) {
                fragment.onAnimationEnded();
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt(PROGRAM_CURRENT_INDEX, currentItemIndex);
        outState.putSerializable(PROGRAM_PROGRAMS, navigation);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_fragment, menu);

        menu.findItem(R.id.menu_profile).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Returning true marks the click as handled.
                getOnFragmentChangeListener().toggleRightNavigationDrawer();
                return true;
            }
        });
    }

    public void onDestroy() {

        super.onDestroy();

        // Errors while destroying the banner are ignored so the rest of teardown goes ahead.
        try {
            if (programPageBanner != null) {
                programPageBanner.destroy();
            }
        } catch (Exception e) {

        }
    }

    private void setActionBarTitle(int currentItem) {

        // Skips an empty list; a non-empty list still needs currentItem to be a valid index for
        // get.
        if (navigation.isEmpty()) {

            return;
        }

        final ProgramModel program = navigation.get(currentItem);

        // Any failure while reading the program or the action bar is logged, and the title stays
        // as it was.
        try {

            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(UiHelper.getProgramTypeString(getResources(), program.programType));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(TimeHelper.formatDayForTimestamp(program.programStart, false));
        } catch (Exception e) {

            e.printStackTrace();
            Logger.e("Can't set program title", e);
        }
    }

    private void logProgramIndex(int currentItem) {

        if (navigation.isEmpty()) {

            return;
        }

        final ProgramModel program = navigation.get(currentItem);

        if (program != null) {

            // Example: a program titled "News" with id 42 is tracked as "Program / News (42)".
            AnalyticsHelper.trackScreenView(getActivity(), String.format("Program / %s (%s)", program.programTitle, program.programId));
        }
    }

    /**
     * Two pages match when both have no list, or when both lists have the same size and the
     * programs at their own current indices are equal by equals. For example, two three-item lists
     * at indices 1 and 2 compare item 1 of one with item 2 of the other. A list on only one side,
     * or lists of different sizes, gives false.
     */
    public boolean isSame(AbstractBaseFragment other) {

        if (other == null) {
            return false;
        }
        else if (other == this) {
            return true;
        }
        else if (! (other instanceof ProgramPageFragment)) {
            return false;
        }

        if (navigation != null && ((ProgramPageFragment) other).navigation != null) {

            if (navigation.size() == ((ProgramPageFragment) other).navigation.size()) {

                ProgramModel m1 = navigation.get(currentItemIndex);
                ProgramModel m2 = ((ProgramPageFragment) other).navigation.get(((ProgramPageFragment) other).currentItemIndex);

                return m1 != null && m1.equals(m2);
            }
        }
        else if (navigation == null && ((ProgramPageFragment) other).navigation == null) {

            return true;
        }

        return false;
    }


    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
    }

    public class ProgramPagerAdapter extends FragmentStatePagerAdapter {

        public ProgramPagerAdapter(FragmentManager fm) {

            super(fm);

            // Pads programFragments with one null per program so getItem can set its slot by
            // position.
            for (int i = 0; i < navigation.size(); i++) {

                programFragments.add(null);
            }
        }

        public int getCount() {

            return navigation.size();
        }

        @Override
        public Fragment getItem(final int position) {

            ProgramFragment programFragment = ProgramFragment.newInstance(navigation.get(position));

            programFragment.programUpdateListener = new ProgramFragment.ProgramUpdateListener() {

                public void programPageUpdated(ProgramModel programModel) {

                    // The update can arrive after this fragment is detached; both checks stop it
                    // from touching the activity then.
                    if (! isAdded()) {
                        return;
                    }

                    if (getActivity() == null) {

                        return;
                    }

                    // Stores the refreshed model so later title changes and saved state use it.
                    navigation.set(position, programModel);

                    // Only the visible page may change the action bar.
                    if (position == currentItemIndex) {

                        // Only fills a title or subtitle that is still empty or unset, such as when
                        // the first model lacked the type or start time.
                        if (TextUtils.isEmpty(((AppCompatActivity) getActivity()).getSupportActionBar().getTitle())) {

                            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(UiHelper.getProgramTypeString(getResources(), programModel.programType));
                        }

                        if (TextUtils.isEmpty(((AppCompatActivity) getActivity()).getSupportActionBar().getSubtitle())) {

                            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(TimeHelper.formatDayForTimestamp(programModel.programStart, false));
                        }
                    }

                }
            };

            // Passes on whether this page fragment was animated in.
            programFragment.wasAnimatedIn = wasAnimatedIn;
            programFragments.set(position, programFragment);

            return programFragment;
        }

    }
}
