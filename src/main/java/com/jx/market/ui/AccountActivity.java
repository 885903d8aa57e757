/*
 * Shows the signed-in user's id, a QR code for a payment URL built from that id, and a balance
 * fetched from the server. onCreate starts one MarketAPI.getMoney request behind a loading dialog,
 * and the check button repeats that request. Both paths share one lazily built dialog. Results
 * return through onSuccess and onError, which both dismiss the dialog, and onSuccess also fills
 * the money text.
 */
package com.jx.market.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.widget.BaseActivity;
import com.jx.market.ui.v2.util.ScreenUtil;

import java.util.HashMap;
import java.util.Map;

public class AccountActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener {

    /**
     * Built the first time either the button or onCreate needs it and reused after that, so
     * repeated checks show the same dialog.
     */
    private LoadingDailog mDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        MyApplication.getInstance().addActivity(this);

        ImageView mCommonBar = (ImageView) findViewById(R.id.img_back);
        TextView mTitle = (TextView) findViewById(R.id.txt_title);
        mTitle.setText("");
        mCommonBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView txt = findViewById(R.id.txt_account_uid);
        txt.setText("ID:"+mSession.getUid());

        // The QR is requested at full screen size, but generateBitmap then crops it, so the final
        // bitmap is the symbol's extent plus a border rather than the whole screen. A null bitmap
        // from a failed encode leaves the view empty.
        Bitmap bm = generateBitmap("http://pay.shop.example/market/pay?uid="+ mSession.getUid(), ScreenUtil.getScreenWidth(this), ScreenUtil.getScreenHeight(this));
        ImageView imgQRCode = findViewById(R.id.icon_qrcode);
        imgQRCode.setImageBitmap(bm);

        Button btnCheck = findViewById(R.id.btn_checkpay);
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog==null){
                    LoadingDailog.Builder loadBuilder = new LoadingDailog.Builder(AccountActivity.this)
                            .setMessage("Loading...")
                            .setCancelable(true)
                            .setCancelOutside(true);
                    mDialog = loadBuilder.create();
                }
                mDialog.show();
                MarketAPI.getMoney(getApplicationContext(), AccountActivity.this);
            }
        });

        if (mDialog==null){
            LoadingDailog.Builder loadBuilder = new LoadingDailog.Builder(AccountActivity.this)
                    .setMessage("Loading...")
                    .setCancelable(true)
                    .setCancelOutside(true);
            mDialog = loadBuilder.create();
        }
        mDialog.show();
        MarketAPI.getMoney(getApplicationContext(), AccountActivity.this);

        MobclickAgentUtil.onEventPage(this, "支付页面");
    }


    /**
     * Encodes the content as a UTF-8 QR matrix and trims the white margin. Each module then
     * becomes one opaque black or white pixel, stored row by row at y*width+x, so in a 3-wide
     * matrix module (1,2) lands at index 7. Returns null if ZXing cannot encode the content.
     */
    private Bitmap generateBitmap(String content,int width, int height) {
        QRCodeWriter code = new QRCodeWriter();
        Map<EncodeHintType,String> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET,"utf-8");

        try {
            BitMatrix bitMatrix = code.encode(content, BarcodeFormat.QR_CODE, width,height,hints);
            bitMatrix = deleteWhite(bitMatrix);
            // Width and height are read again because the cropped matrix is smaller than the
            // requested size.
            width = bitMatrix.getWidth();
            height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }

                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }

    }

    // Crops the QR matrix to its enclosing rectangle plus a small border
    private static BitMatrix deleteWhite(BitMatrix matrix){
        // rec holds left, top, width and height. With rec {10,10,25,25} the result is 29x29 and
        // column i reads source column i+9. That leaves one blank column before the symbol and
        // three after it, and rows work the same way.
        int[] rec=matrix.getEnclosingRectangle();
        int resWidth=rec[2]+4;
        int resHeight=rec[3]+4;

        BitMatrix resMatrix=new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for(int i=0;i<resWidth;i++){
            for(int j=0;j<resHeight;j++){
                if(matrix.get(i+rec[0]-1, j+rec[1]-1)){
                    resMatrix.set(i, j);
                }
            }
        }
        return resMatrix;
    }

    @Override
    public void onSuccess(int action, Object object) {
        if (mDialog!=null)
            mDialog.dismiss();
        // The response is expected as a string map; any other type leaves the money text
        // unchanged, though the dialog is still dismissed.
        if (object instanceof HashMap){
            HashMap<String,String> map = (HashMap<String, String>) object;
            String money = map.get("money");
            TextView txtMoney = findViewById(R.id.txt_money);
            txtMoney.setText(money);
        }
    }

    @Override
    public void onError(int action, int errorType) {
        if (mDialog!=null)
            mDialog.dismiss();
    }
}
