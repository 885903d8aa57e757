/*
 * Shows a QR code image inside a layout inflated into this LinearLayout. setData encodes a string
 * into a square bitmap sized from the screen width and shows it in the image child.
 */
package com.ixmelia.privacypolicysdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelia.library.R;
import com.ixmelia.privacypolicysdk.utils.ZXingUtils;

public class QrCodeView extends LinearLayout {
    TextView textView;
    ImageView imageView;

    public QrCodeView(Context context) {
        // The one- and two-argument constructors pass a null attribute set and a zero style down
        // to the three-argument constructor, so the layout is inflated only there.
        this(context,null);
    }

    public QrCodeView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public QrCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root attaches the layout's views as children, which the two
        // findViewById calls after it depend on.
        inflate(context, R.layout.view_qrcode,this);
        textView = findViewById(R.id.tv);
        imageView = findViewById(R.id.iv);
    }

    public void setData( String url){
        // 根据屏幕宽度计算二维码尺寸
                    int width = (int) (174f*getResources().getDisplayMetrics().widthPixels/320);
                    // On a 1080-pixel-wide screen the width is 174*1080/320 = 587.25, truncated to
                    // 587, and the height copies it so the bitmap is square.
                    int height = width;
                    Bitmap bitmap = ZXingUtils.createQRCodeBitmap(url,width,height,null,null,"1", Color.BLACK,Color.WHITE);
                    imageView.setImageBitmap(bitmap);
    }
}
