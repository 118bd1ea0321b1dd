/*
 * Turns an ordered set of titled adapters into one flat list, in which each section adds a header
 * row followed by its adapter's rows. Every position lookup walks the sections in insertion order
 * and subtracts each section's size (its count plus one) until the position falls inside a
 * section. The headers adapter holds the titles in that same order, so the section index found in
 * getView picks the matching header view. View type 0 is reserved for headers, and each section's
 * own types are shifted past the types of the sections before it.
 */
package com.ralnoren.android.ui.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.ralnoren.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This ListAdapter wraps a number of BaseAdapters with separation headers.
 */
public class SeparatedListAdapter extends BaseAdapter {

    /** We need this to tell if an item is a header or not. */
    public static final int TYPE_SECTION_HEADER = 0;

    /**
     * Keys are the upper-cased titles; the LinkedHashMap keeps them in insertion order, the same
     * order the headers adapter holds them in.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<>();
    public final ArrayAdapter<String> headers;

    /** The reference to the activity. */
    private Activity parent;

    public SeparatedListAdapter(Activity parent) {
        this.parent = parent;
        headers = new ArrayAdapter<>(parent, R.layout.list_header);
    }

    /**
     * Both stores get the upper-cased title, which is what getItem returns for a header row.
     */
    public void addSection(String section, Adapter adapter) {
        headers.add(section.toUpperCase());
        sections.put(section.toUpperCase(), adapter);
    }

    /**
     * Example: section A has 2 items and B has 3. Position 0 gives "A", positions 1 and 2 give A's
     * items 0 and 1, position 3 leaves 0 after subtracting 3 and gives "B", and position 4 gives
     * B's item 0. Positions past the end return null.
     */
    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position ==  0) {
                return section;
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }

            position -= size;
        }
        return null;
    }

    /**
     * The id is simply the flat position.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * With the example sections, this gives (2 + 1) + (3 + 1) = 7.
     */
    public int getCount() {
        /** total together all sections, plus one for each section header. */
        int total = 0;

        for (Adapter adapter : this.sections.values()) {
            total += adapter.getCount() + 1;
        }

        return total;
    }

    @Override
    public int getViewTypeCount() {
        /** assume that headers count as one, then total all sectionsAdapter */
        int total = 1;
        for (Adapter adapter : this.sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // The offset starts at 1 because 0 is taken by headers. If A has 2 types and B has 1, A's
        // rows get types 1 and 2 and B's rows get type 3; positions past the end give -1.
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                return type + adapter.getItemViewType(position - 1);
            }

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked; any other value, including the -1 past the end, counts as
        // enabled.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                // sectionnum only works as a headers index because headers and sections were
                // filled in the same order.
                return (headers.getView(sectionnum, convertView, parent));
            }
            if (position < size) {
                return (adapter.getView(position - 1, convertView, parent));
            }

            position -= size;
            sectionnum++;
        }
        return (null);
    }

    public Activity getParent() {
        return parent;
    }
}
