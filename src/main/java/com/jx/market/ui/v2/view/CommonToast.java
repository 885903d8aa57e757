/*
 * Shows a toast whose custom layout holds the given text, pinned to the top of the screen and
 * stretched across its full width.
 */
package com.jx.market.ui.v2.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jx.market.R;

public class CommonToast {
    public static void make(Context context, String text){
        Toast toast = new Toast(context);
        View toastView = View.inflate(context, R.layout.common_custom_toast, null);
        toast.setView(toastView);
        TextView toastTxt = toastView.findViewById(R.id.toast_txt);
        toastTxt.setText(text);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.show();
    }
}
