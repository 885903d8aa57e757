// Stand-in for the watch's knob library helper (com.jx.knobencoder.helper.KnobEventEncoderHelper).
package com.jx.knobencoder.helper;

import android.app.Activity;

import com.jx.knobencoder.KnobEventEncoder;

public final class KnobEventEncoderHelper {

    private KnobEventEncoderHelper() {
    }

    public static KnobEventEncoder getEncoder(Activity activity) {
        return new KnobEventEncoder();
    }
}
