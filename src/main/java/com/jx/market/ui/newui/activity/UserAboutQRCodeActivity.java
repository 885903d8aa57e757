/*
 * Shows a screen with a back button that closes it and a QR code of a fixed web address, sized
 * from the screen dimensions. onCreate builds the layout and passes the address to generateBitmap.
 * generateBitmap encodes it with ZXing, trims the blank area around the code through deleteWhite,
 * and turns the trimmed bit matrix into a black-and-white bitmap.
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

public class UserAboutQRCodeActivity extends BaseActivity {

    private LoadingDailog mDialog = null;
    /**
     * Starting values only; onCreate replaces both with the screen size before the code is drawn.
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
        titleView.setText(getString(R.string.xieyi_about));
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The encoder gets the full screen width and height, so on a tall screen the requested
        // matrix is not square; deleteWhite then cuts away the blank bands around the square code.
        width = ScreenUtil.getScreenWidth(UserAboutQRCodeActivity.this);
        height = ScreenUtil.getScreenHeight(UserAboutQRCodeActivity.this);

        iv = (ImageView) findViewById(R.id.icon_qrcode);

        Bitmap bitmap = generateBitmap("http://market.example:9060/uploads/about.html", width, height);
        iv.setImageBitmap(bitmap);

        MobclickAgentUtil.onEventPage(this,"服务协议");
	}

    /**
     * Returns null when the encoder throws a WriterException, after printing the stack trace.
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
            // Row-major pixel buffer: module (x, y) lands at y * w + x, so with w = 104 the pixel
            // (3, 2) is index 211; createBitmap receives the same w as its stride.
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
            Bitmap bitmap = Bitmap.createBitmap(data, 0, w, w, h, Bitmap.Config.RGB_565);
            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    //删除二维码的白边
    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // rec holds the left, top, width and height of the area with set bits. With rec = [10, 10,
        // 100, 100] the result is 104 by 104 and reads source rows and columns 9 through 112,
        // leaving one blank line on the left and top and three on the right and bottom.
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
