/*
 * Displays the privacy-policy screen: the shared QR layout with a back button and a QR code of a
 * fixed address whose size comes from the screen. onCreate passes the address to generateBitmap.
 * generateBitmap encodes it with a UTF-8 hint, trims the surrounding blank space through
 * deleteWhite, and paints each set module black and each clear one white.
 */
package com.jx.market.ui.newui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tu.loadingdialog.LoadingDailog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.widget.BaseActivity;
import com.jx.market.ui.v2.util.ScreenUtil;

import java.util.HashMap;
import java.util.Map;

public class UserPrivacyQRCodeActivity extends BaseActivity {

    private LoadingDailog mDialog = null;
    /**
     * Defaults that onCreate always overwrites with the screen width and height.
     */
    int width = 240;
    int height = 240;
    ImageView iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus_qrcode);
        MyApplication.getInstance().addActivity(this);

        ImageView backView = (ImageView) findViewById(R.id.img_back);
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(getString(R.string.xieyi_privacy));
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The encoder works from the whole screen size; on a non-square screen the extra blank
        // space is removed afterwards by deleteWhite.
        width = ScreenUtil.getScreenWidth(UserPrivacyQRCodeActivity.this);
        height = ScreenUtil.getScreenHeight(UserPrivacyQRCodeActivity.this);

        iv = (ImageView) findViewById(R.id.icon_qrcode);

        Bitmap bitmap = generateBitmap("http://market.example:9060/uploads/privacy.html", width, height);
        iv.setImageBitmap(bitmap);

        MobclickAgentUtil.onEventPage(this,"隐私政策");
	}

    /**
     * On a WriterException the trace is printed and null is returned instead of a bitmap.
     */
    private Bitmap generateBitmap(String content, int QRwidth, int QRheight) {
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, String> hints = new HashMap<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

        try {
            BitMatrix bm = writer.encode(content, BarcodeFormat.QR_CODE, QRwidth, QRheight, hints);
            bm = deleteWhite(bm); //删除白边
            int w = bm.getWidth();
            int h = bm.getHeight();
            // One int per pixel in row order, indexed y * w + x; for w = 104, row 2 column 3 is
            // index 211, matching the stride passed to createBitmap.
            int[] data = new int[w * h];

            for (int y = 0; y < h; y++) {

                for (int x = 0; x < w; x++) {

                    if (bm.get(x, y)) {
                        data[y * w + x] = Color.BLACK;
                    } else {
                        data[y * w + x] = Color.WHITE;
                    }

                }

            }
            // RGB_565 carries no alpha channel, which is enough for pixels that are only black or
            // white.
            Bitmap bitmap = Bitmap.createBitmap(data, 0, w, w, h, Bitmap.Config.RGB_565);
            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    //删除二维码的白边
    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // rec is left, top, width, height of the drawn area. The copy starts one line before left
        // and top and runs to width + 4 and height + 4, e.g. [10, 10, 100, 100] gives 104 by 104
        // with one blank line on the top-left sides and three on the bottom-right sides.
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + 1 + 3;
        int resHeight = rec[3] + 1 + 3;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (matrix.get(i + rec[0] - 1, j + rec[1] - 1))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }
}
