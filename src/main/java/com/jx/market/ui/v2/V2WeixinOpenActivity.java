/*
 * Shows a QR code for scan login, drawn from a URL that is cached in shared preferences together
 * with an expiry value. onCreate reuses the cached URL when it is non-empty and its expiry is
 * still ahead of the current time in seconds. Otherwise getQRUrl asks the server for a new URL,
 * draws it and overwrites the cache. generateBitmap turns the URL into a ZXing bit matrix sized to
 * the screen, trims the white margin with deleteWhite and paints the result as black and white
 * pixels.
 */
package com.jx.market.ui.v2;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import com.jx.market.common.util.ZyLog;
import com.jx.market.common.widget.BaseActivity;
import com.jx.market.ui.v2.util.ScreenUtil;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.simple.SimpleCallback;
import com.yanzhenjie.kalle.simple.SimpleResponse;
import com.yanzhenjie.kalle.simple.SimpleUrlRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class V2WeixinOpenActivity extends BaseActivity {
    ImageView iv;
    /**
     * Starting size that onCreate replaces with the screen dimensions before any code is drawn.
     */
    int width = 240;
    int height = 240;
    private LoadingDailog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_account_open);
        MyApplication.getInstance().addActivity(this);
        View view_common_bar = findViewById(R.id.com_title_bar);
        TextView tv = (TextView) findViewById(R.id.txt_title);
        TextView msg = (TextView) findViewById(R.id.tips);
        tv.setText(R.string.scan_login);
        msg.setText(R.string.wechat_scan_rigister);
        // The whole title bar acts as the back control.
        view_common_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        width = ScreenUtil.getScreenWidth(this);
        height = ScreenUtil.getScreenHeight(this);
        iv = (ImageView) findViewById(R.id.icon_qrcode);

        int expire_seconds = mSharedPrefs.getInt("user_expire_seconds", 0);
        String url = mSharedPrefs.getString("user_expire_url", "");
        long curTime = System.currentTimeMillis() / 1000;
        ZyLog.d("jx", "V2WeixinOpenActivity expire_seconds: " + expire_seconds + ", url:" + url + ",curTime:" + curTime);
        // The stored expire_seconds is compared as an absolute epoch second. With a stored 1000, a
        // curTime of 900 reuses the cached URL, while 1000 or later fetches a new one. A stored 0
        // or an empty URL always fetches.
        if (!"".equals(url) && expire_seconds != 0 && expire_seconds - curTime > 0) {
            Bitmap bmp = generateBitmap(url, width, height);
            iv.setImageBitmap(bmp);
        } else {
            getQRUrl();
        }
        MobclickAgentUtil.onEventPage(this, "扫描登录（关注）");
    }

    @Override
    protected void onDestroy() {
        MyApplication.getInstance().delActivity(this);
        super.onDestroy();
    }

    private void getQRUrl() {
        SimpleUrlRequest.Api
                api = Kalle.get("http://www.market.example/market/regist/getQrCode")
                .param("userid", mSession.getUid());
        api.perform(new SimpleCallback<String>() {
            @Override
            public void onResponse(SimpleResponse<String, String> response) {
                if (response.isSucceed()) {
                    String json = response.succeed();
                    ZyLog.d("jx", "data:" + json);
                    try {
                        JSONObject jsonMsg = new JSONObject(json);
                        // A missing status reads as 0 and is handled as success. Any other status
                        // leaves the image empty and the cache unchanged.
                        int status = jsonMsg.optInt("status");
                        if (status == 0) {
                            String msg = jsonMsg.optString("msg");
                            // msg is itself a JSON string, so it is parsed a second time to reach
                            // expire_seconds and url.
                            JSONObject jsonMsg2 = new JSONObject(msg);
                            int expire_seconds = jsonMsg2.optInt("expire_seconds");
                            String url = jsonMsg2.optString("url");
                            Bitmap bmp = generateBitmap(url, width, height);
                            iv.setImageBitmap(bmp);

                            // The cache is written only after the code is drawn, and apply saves
                            // it asynchronously.
                            SharedPreferences.Editor editor = mSharedPrefs.edit();
                            editor.putInt("user_expire_seconds", expire_seconds);
                            editor.putString("user_expire_url", url);
                            editor.apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    String message = response.failed();
                    ZyLog.d("jx", " fail data:" + message);
                }
            }
        });
    }

    private Bitmap generateBitmap(String content, int width, int height) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType, String> hints = new HashMap<EncodeHintType, String>();
        // The UTF-8 charset hint lets non-ASCII content be encoded.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            BitMatrix encode = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            encode = deleteWhite(encode);
            int bitWidth = encode.getWidth();
            int bitHeight = encode.getHeight();
            int[] pixels = new int[bitWidth * bitHeight];
            // The fill is row-major: pixel (j, i) is stored at i * bitWidth + j, black where the
            // module is set and white elsewhere. For example, in a 100-wide matrix, (5, 2) goes to
            // index 205.
            for (int i = 0; i < bitHeight; i++) {
                for (int j = 0; j < bitWidth; j++) {
                    if (encode.get(j, i)) {
                        pixels[i * bitWidth + j] = 0xff000000;
                    } else {
                        pixels[i * bitWidth + j] = 0xffffffff;
                    }
                }
            }
            // RGB_565 has no alpha channel, which is enough for these opaque black and white
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(pixels, 0, bitWidth, bitWidth, bitHeight, Bitmap.Config.RGB_565);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // On an encoding failure the result is null, and setImageBitmap(null) leaves the view
        // without an image.
        return null;
    }

    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // getEnclosingRectangle gives the left, top, width and height of the set modules. The copy
        // starts one unit before left and top and is width + 4 by height + 4, which leaves a
        // 1-unit margin before the code and a 3-unit margin after it. For example, [30, 30, 180,
        // 180] gives a 184 by 184 result read from columns and rows 29 to 212.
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
