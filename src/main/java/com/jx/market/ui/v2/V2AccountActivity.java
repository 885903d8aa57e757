/*
 * Shows a recharge screen whose main content is a QR code encoding a payment URL, plus an optional
 * button for buying a bundle (LibaoDownload) for the current company. onCreate picks the layout,
 * shows the buy button only when a bundle has a pay tip and a positive price, builds the URL from
 * session, device and intent-extra data, and turns it into a bitmap through generateBitmap and
 * deleteWhite. A buy request that succeeds with ret 0 hands the returned pay URL to PayActivityV2
 * and closes this screen. The activity registers itself with MyApplication in onCreate and removes
 * itself in onDestroy.
 */
package com.jx.market.ui.v2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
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
import com.jx.market.common.entity.LibaoDownload;
import com.jx.market.common.net.KalleCustomConfiguration;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.DeviceUtil;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.common.widget.BaseActivity;
import com.jx.market.ui.PayActivityV2;
import com.jx.market.ui.v2.util.ScreenUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class V2AccountActivity extends BaseActivity {
    private TextView mTextView;
    private LoadingDailog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutId = R.layout.v2_activity_account;

        // The round-screen layout is used only when MyApplication reports a circular display; both
        // layouts must provide the views looked up below.
        boolean isCircleScreen = MyApplication.getInstance().isCircleScreen() ? true : false;

        if(isCircleScreen){
            layoutId = R.layout.v2_activity_account_circle;
        }

        setContentView(layoutId);

        MyApplication.getInstance().addActivity(this);

        ImageView imgBack = (ImageView)findViewById(R.id.img_back);
        TextView titleView = (TextView)findViewById(R.id.txt_title);
        titleView.setText(R.string.scancode_to_recharge);
        // On a session screen type of "circle", the title size is set in raw pixels from the dp32
        // dimension, so the resource's density scaling is kept.
        if ("circle".equals(Session.get(V2AccountActivity.this).getScreenType())){
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp32));
        }
        mTextView = (TextView) findViewById(R.id.btn_checkpay);
        LibaoDownload libaoDownload = MyApplication.getInstance().getLibaoDownload(Session.get(this).getJxCompany());
        // The button appears only when all three hold: a bundle exists, its pay tip is non-empty,
        // and its price is above zero; otherwise it is removed from the layout with GONE.
        if(libaoDownload!=null&& !TextUtils.isEmpty(libaoDownload.getPaytip())&&libaoDownload.getPrice()>0){
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(libaoDownload.getPaytip());
            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // libaoDownload is captured by the click and callback code, so the values sent
                    // and compared are those read when the screen was created.
                    buyLibao(libaoDownload.getPrice(), libaoDownload.getCost(), libaoDownload.getName(), libaoDownload.getId(), new KalleCustomConfiguration.ObjectCallback() {
                        @Override
                        public void onSuccess(String s) {
                            ZyLog.d("zt", "buyLibao onSuccess:"+s);
                            try {
                                JSONObject jobStr = new JSONObject(s);
                                // getInt and getString throw if "ret" or "cpparam" is missing; the
                                // catch below then only prints the stack trace, and the user sees
                                // nothing.
                                int ret =  jobStr.getInt("ret");
                                String cpparam =  jobStr.getString("cpparam");
                                if(ret==0){
                                    // optString returns an empty string when "url" is absent, so
                                    // PayActivityV2 may receive an empty pay_url.
                                    String url = jobStr.optString("url");
                                    Intent intent = new Intent(V2AccountActivity.this, PayActivityV2.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("name", libaoDownload.getPaydesc());
                                    bundle.putString("title", libaoDownload.getPaytitle());
                                    bundle.putString("pay_url", url);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    // This screen closes after handing over to the pay screen, so
                                    // going back from payment skips the QR page.
                                    finish();
                                }else if(ret==1){
                                    // ret 1 shows the already-bought toast only when the returned
                                    // cpparam matches this bundle's id; any other ret value, or a
                                    // mismatched id, gives no feedback.
                                    if(cpparam.equals(libaoDownload.getId())){
                                        Utils.makeEventToast(V2AccountActivity.this, getString(R.string.user_aready_buy), false);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String e) {
                            ZyLog.d("zt", "buyLibao onFailed:"+e);
                            // The failure text from the request is shown to the user as-is.
                            Utils.makeEventToast(V2AccountActivity.this, e, false);
                        }
                    });
                }
            });
        }else{
            mTextView.setVisibility(View.GONE);
        }

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        String deviceInfo = "";
        // Product fields come from the intent extras and are appended as query parameters, e.g.
        // product_id "7", product_name "A", product_price "9" give
        // "&productid=7&productname=A&productprice=9"; a missing key appends the text "null".
        if(getIntent() != null  && getIntent().getExtras()!= null){
            StringBuilder builder = new StringBuilder();
            builder.append("&productid=");
            builder.append(getIntent().getExtras().getString("product_id"));
            builder.append("&productname=");
            builder.append(getIntent().getExtras().getString("product_name"));
            builder.append("&productprice=");
            builder.append(getIntent().getExtras().getString("product_price"));
            deviceInfo = builder.toString();
        }

        boolean isfwatch = isFwatch();
        // The default URL carries the session uid, watch uid, IMEI, IMSI, a 1/0 flag from
        // isFwatch(), the package name, the product fields and elder=0.
        String targetUrl = "http://pay.market-vendor.example/market/pay?uid=" + mSession.getUid() + "&watchid=" + MyApplication.getInstance().getWatch_uid() + "&imei=" + mSession.getIMEI() +
                "&imsi=" + DeviceUtil.getDeviceIMSI(getApplicationContext()) +"&isfwatch="+ (isfwatch?1:0) + "&packagename=" + getPackageName() +deviceInfo+"&elder="+0;
        // With a positive watch uid, the URL is rebuilt from MyApplication's charge URL prefix,
        // keeping only watchid, package name, product fields and elder.
        if(MyApplication.getInstance().getWatch_uid()>0){
            targetUrl =  MyApplication.getInstance().getChargeUrl()+"watchid=" + MyApplication.getInstance().getWatch_uid() + "&packagename=" + getPackageName()
                    +deviceInfo+"&elder="+0;
        }
        ZyLog.d("jx", "url:" + targetUrl);
        // The QR code is requested at full screen size; deleteWhite then trims the quiet zone, so
        // the bitmap is usually smaller than the screen.
        Bitmap bitmap = generateBitmap(targetUrl, ScreenUtil.getScreenWidth(this), ScreenUtil.getScreenHeight(this));
        ImageView imageView = (ImageView) findViewById(R.id.icon_qrcode);
        // generateBitmap returns null when encoding fails, which leaves the image view empty.
        imageView.setImageBitmap(bitmap);
        MobclickAgentUtil.onEventPage(this, "支付页面V2");

        showLibaoDialog(1);
        MobclickAgentUtil.onEventShowLibao(this,"充值页",""+MyApplication.getInstance().getWatch_uid());
    }

    @Override
    protected void onDestroy() {
        MyApplication.getInstance().delActivity(this);
        super.onDestroy();
    }

    /**
     * 生成二维码
     */
    private Bitmap generateBitmap(String content, int width, int height) {
        // Encodes content as a QR code with a UTF-8 character set, trims its border with
        // deleteWhite and paints set modules black and others white into an RGB_565 bitmap; it
        // returns null on WriterException.
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType, String> hints = new HashMap<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

        try {
            BitMatrix matrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            matrix = deleteWhite(matrix);

            int width2 = matrix.getWidth();
            int height2 = matrix.getHeight();
            /**
             * 读出一个Red,Green,Blue每个8位的int值，内部计算是按下列格式
             * 0xAARRGGBB (8位十六进制数表示argb，每位占4bit)
             */
            int argb = 0xff000000;
            // Pixels are stored row by row, so module (x, y) lands at index x + y * width2, e.g.
            // width2 = 100 puts (3, 2) at 203.
            int pixels[] = new int[width2 * height2];
            for (int y = 0; y < height2; y++) {
                for (int x = 0; x < width2; x++) {
                    /**
                     * 计算x+y*width是因为pixels数组是二维转为一维之后的形式
                     */
                    if (matrix.get(x, y)) {
                        pixels[x + y * width2] = argb;
                    } else {
                        pixels[x + y * width2] = 0xffffffff;
                    }
                }
            }
            /**
             * @param colors 颜色的一维数组
             * @param offset 开始的偏移量
             * @param stride X方向像素数
             * @param width 图像的宽度
             * @param height 图像的高度
             * @Config 图片的参数
             */
            Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width2, width2, height2, Bitmap.Config.RGB_565);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 去除二维码白色边框代码
     */
    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // getEnclosingRectangle gives left, top, width and height of the set modules, e.g. {20,
        // 20, 100, 100}; the result is 104 by 104.
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + 4;
        int resHeight = rec[3] + 4;
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                // Reading starts one module before the enclosed area, so the copy keeps a
                // one-module white margin on the left and top and three on the right and bottom;
                // in the example, i = 0 reads x = 19 and i = 103 reads x = 122.
                if (matrix.get(i + rec[0] - 1, j + rec[1] - 1))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }
}
