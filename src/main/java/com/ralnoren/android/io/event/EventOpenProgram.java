/*
 * Opens the program page for one broadcast from a link holding a program id and a start time in
 * seconds. It builds a ProgramModel with only the id and start set, then pushes a
 * ProgramPageFragment whose program list holds just that model at index 0.
 */
package com.ralnoren.android.io.event;

import android.os.Bundle;

import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;

import java.util.ArrayList;

public class EventOpenProgram extends Event {

    private ProgramModel model;

    public EventOpenProgram(String[] urlComponents) {
        super(urlComponents);
    }

    public static boolean canReadUrlComponents(String[] urlComponents) {
        return urlComponents != null && urlComponents.length >= 3 && urlComponents[0].equals("program");
    }

    @Override
    public void readUrlComponents(String[] urlComponents) {
        if (urlComponents != null && urlComponents.length >= 3) {
            String programId = urlComponents[1];
            String timestamp = urlComponents[2];

            if (programId != null && programId.length() > 0
                    && timestamp != null && timestamp.length() > 0) {
                model = new ProgramModel();
                model.programId = programId;
                // Converts seconds to milliseconds, so 3600 becomes 3,600,000; a non-numeric value
                // throws NumberFormatException from the constructor.
                model.programStart = Long.parseLong(timestamp) * 1000;
            }

        }
    }

    @Override
    public void executeWithContext(AbstractBaseFragment fragment) {
        if (fragment == null || !fragment.isAdded() || fragment.getActivity() == null || model == null)
            return;

        // ProgramPageFragment takes a list and a current index, so the single program is wrapped
        // in a one-item list and index 0 is selected.
        final ArrayList<ProgramModel> programs = new ArrayList<>();
        programs.add(model);

        ProgramPageFragment programFragment = new ProgramPageFragment();
        Bundle args = new Bundle();

        args.putInt(ProgramPageFragment.PROGRAM_CURRENT_INDEX, 0);
        args.putSerializable(ProgramPageFragment.PROGRAM_PROGRAMS, programs);

        programFragment.initWithBundle(args);
        fragment.getOnFragmentChangeListener().pushFragment(programFragment, null, true);

    }
}
