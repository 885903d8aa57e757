package com.jx.market.ui.v2;

import android.view.View;

class ExitClickListener implements View.OnClickListener {
    final MainActivity activity;

    ExitClickListener(MainActivity act) {
        activity = act;
    }

    /**
     * Finishes only this activity; other activities in the task stay.
     */
    public void onClick(View v) {
        activity.finish();
    }
}
