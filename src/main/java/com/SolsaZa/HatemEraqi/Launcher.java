/*
 * Shows the labels from R.array.launcher_labels as a plain list. A tap passes the matching ENTRIES
 * name and the tapped label to ActivityLauncher.
 */
package com.SolsaZa.HatemEraqi;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The app's start: lists the album screens and the store links, and opens the chosen one through
 * ActivityLauncher.launchActivityByName.
 */
public class Launcher extends SherlockListActivity {

    /**
     * Simple class names, in the order of R.array.launcher_labels.
     */
    static final String[] ENTRIES = {
        "Audio136646", "Audio136648", "Audio136650", "Audio136651", "Audio136652", "Audio136653",
        "Market99340", "Market99341"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list shows the resource labels, not the ENTRIES names, so the two arrays are tied
        // only by position.
        setListAdapter(new ArrayAdapter<String>(
            this,
            android.R.layout.simple_list_item_1,
            getResources().getStringArray(R.array.launcher_labels)
        ));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // ENTRIES and the label array must keep the same length and order. For example, position 5
        // opens Audio136653 with the sixth label.
        ActivityLauncher.launchActivityByName(
            this,
            ENTRIES[position],
            (String)getListAdapter().getItem(position)
        );
    }
}
