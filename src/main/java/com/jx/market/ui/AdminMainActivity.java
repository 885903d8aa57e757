/*
 * Shows a plain list built in code whose rows are the resolved labels of LABELS; tapping a row
 * starts the Activity at the same index in SCREENS.
 */
package com.jx.market.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jx.market.R;

/**
 * The "manage" tab of HomeTabActivity: one row per management screen of that generation.
 */
public class AdminMainActivity extends Activity {
    /**
     * LABELS and SCREENS are parallel arrays: row i shows LABELS[i] and opens SCREENS[i], so both
     * must keep the same length and order.
     */
    private static final int[] LABELS = {R.string.menu_1, R.string.menu_2, R.string.menu_3, R.string.menu_4};
    private static final Class<?>[] SCREENS = {DownloadingActivity.class, UpgradeActivity.class,
            UninstallManagerActivity.class, SettingActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] labels = new String[LABELS.length];
        for (int i = 0; i < LABELS.length; i++) {
            labels[i] = getString(LABELS[i]);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index; for example, the third row (position 2) opens
                // UninstallManagerActivity.
                startActivity(new Intent(AdminMainActivity.this, SCREENS[position]));
            }
        });
        setContentView(listView);
    }
}
