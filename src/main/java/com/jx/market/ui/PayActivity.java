/*
 * Shows a payment screen with a QR code for a pay URL, together with the progress of one download.
 * onCreate reads the product name, pay URL and download id from the extras, builds the views, and
 * registers a receiver that turns each progress broadcast for that id into a percentage.
 * generateBitmap encodes the QR code, crops its white border with deleteWhite and overlays a logo
 * with addLogo. The running instance is kept in a static field for getActivity and cleared on
 * destroy. Both the close button and the check button finish the activity.
 */
package com.jx.market.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jx.market.R;
import com.jx.market.common.util.DeviceUtil;
import com.jx.market.common.widget.BaseActivity;
import com.mibeto.download.FileInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity implements View.OnClickListener {
    private TextView txtMoney;
    private ImageView ivIcon;
    private ProgressBar progressBar;
	private String url;
	/**
	 * Static handle to the live instance, set in onCreate. onDestroy clears it only if it still
	 * points to this instance, so destroying an older instance does not clear a newer one.
	 */
	private static PayActivity mInstance;
	private Context mContext;
	/**
	 * Id of the download whose progress this screen shows; its string form is the extra key in
	 * progress broadcasts.
	 */
	private long download_id;
	private ProgressBar progressBar2;
	private TextView txtDown;
	private String productName;
	private TextView tUid;
	
	
	/**
	 * Action of the progress broadcasts handled by mDifferentReceiver.
	 */
	private  static final String DOWNLOAD_ACTION = "download_helper_download_action";
	private TextView checkBtn;
	private String mUserid="";
	private int mAmount = 100;
	public interface OnCloseListener {        
		void onClick(boolean flag);    
		}
	private OnCloseListener listener;
	private int mAppid=1000;

	@SuppressLint("HandlerLeak")
	private Handler uiHandler= new Handler() {
		// Code 0 shows msg.obj, which must be a String, as a short toast; any other code is
		// ignored.
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case 0:
					String str = (String)msg.obj;
				    Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is set; here the request also comes
		// before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContext = this;
		mInstance = this;
		final Bundle bundles = getIntent().getExtras();
		setContentView(R.layout.antsdk_dialog_content);
		// Without extras, productName and url stay null and download_id stays 0.
		if (bundles != null) {
			productName = bundles.getString("name");
			url = bundles.getString("pay_url");
			download_id = bundles.getLong("downloadid");
		}
		initView();
		IntentFilter filter = new IntentFilter();
        filter.addAction(DOWNLOAD_ACTION);
        // Unregistered in onDestroy.
        registerReceiver(mDifferentReceiver, filter);
	}

	private BroadcastReceiver mDifferentReceiver = new BroadcastReceiver() {  
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	        if(DOWNLOAD_ACTION.equals(intent.getAction())) {  
	        	try {
					// The progress extra is keyed by the download id as a string, so broadcasts
					// for other downloads yield null and are ignored.
					FileInfo info = (FileInfo) intent.getParcelableExtra(Long.toString(download_id));
					if ( info != null) {
					   float result = 0f;
					   // A size of zero would mean dividing by zero, so progress stays at 0 until
					   // the size is known.
					   if (info.getSize() != 0) {
						result = (float)(info.getDownloadLocation() * 1.0 / info.getSize());
					    }
					   // The fraction is truncated to a whole percent. For example, 512 of 2048
					   // bytes gives 0.25, which becomes 25 and is shown as " 25%".
					   int dvalue = (int) (result * 100);
				       progressBar2.setProgress(dvalue);
					   txtDown.setText(" "+dvalue+"%");
					}
				}catch (Throwable e) {
					e.printStackTrace();
				}
	        }   
	      }  
	    };

	public static PayActivity getActivity() {
	    return mInstance;
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		ImageView backbtn = (ImageView) findViewById(R.id.img_back);
		TextView topTitle = (TextView) findViewById(R.id.txt_title);
		topTitle.setText(R.string.pay_center);
		View mClose = findViewById(R.id.img_close);
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					finish();
				}
		});

		TextView tUid = (TextView) findViewById(R.id.txt_account_uid);
		txtMoney = (TextView) findViewById(R.id.txt_money);
		ivIcon = (ImageView) findViewById(R.id.icon_account);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		final ImageView btnUpdate = (ImageView) findViewById(R.id.img_update);
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		checkBtn = (TextView)findViewById(R.id.btn_checkpay);
		checkBtn.setOnClickListener(this);
		String payUrl = null;
		// A non-empty user id switches to the account layout with a per-user pay URL. Otherwise
		// the product name becomes the title and the URL from the extras is encoded.
		if(!"".equals(mUserid)){
			tUid.setText("ID:"+mUserid);
			tUid.setVisibility(View.VISIBLE);
			txtMoney.setVisibility(View.VISIBLE);
			ivIcon.setVisibility(View.VISIBLE);
			btnUpdate.setVisibility(View.VISIBLE);
			checkBtn.setVisibility(View.GONE);
			payUrl = "http://pay.shop.example/market/pay?uid="+ mUserid;
		}else {

			topTitle.setText(productName);
			tUid.setVisibility(View.GONE);
			txtMoney.setVisibility(View.GONE);
			ivIcon.setVisibility(View.GONE);
			btnUpdate.setVisibility(View.GONE);
			checkBtn.setVisibility(View.VISIBLE);
			payUrl = url;
		}
		// The QR side length is two thirds of the device width, e.g. 720 on a 1080-pixel-wide
		// screen.
		int size = DeviceUtil.getDeviceWidth(mContext)*2/3;
		
		// Without a pay URL there is nothing to encode, and the view stays empty.
		Bitmap bmp = TextUtils.isEmpty(payUrl) ? null : generateBitmap(payUrl, size,size);
		ImageView icon_qrcode = (ImageView) findViewById(R.id.icon_qrcode);
		icon_qrcode.setImageBitmap(bmp);
		progressBar2 = (ProgressBar) findViewById(R.id.pb_play_bar);
		progressBar2.setProgress(0);
		txtDown = (TextView) findViewById(R.id.txt_download);
		txtDown.setText(R.string.wechat_qr_buy);
	}
	
	/**
	 * Shows the account balance from the server's JSON response.
	 * @param json
	 */
	private void analyzeData(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			int code = obj.getInt("code");
			// Only code 0 updates the balance; other codes and JSON errors leave the text
			// unchanged.
			if (0 == code) {
				int balance = obj.getInt("balance");
				txtMoney.setText(" " + balance);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mDifferentReceiver);
		if (mInstance == this) {
			mInstance = null;
		}
	}
	
	/**
	 * Encodes the content as a QR code bitmap with the pay logo in the middle.
	 * @param content  text to encode
	 * @param width    requested width
	 * @param height   requested height
	 * @return the QR code bitmap, or null if encoding fails
	 */
	private Bitmap generateBitmap(String content,int width, int height) {
	    QRCodeWriter qrCodeWriter = new QRCodeWriter();
	    Map<EncodeHintType, String> hst = new HashMap<>();
	    // The content is encoded as UTF-8, so non-ASCII characters in it are kept.
	    hst.put(EncodeHintType.CHARACTER_SET,"utf-8");
	    BitMatrix encode;
	    try {
	        encode = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width,
	                height, hst);
	        // After cropping, the bitmap is sized by the code's enclosing rectangle plus a margin,
	        // so it can be smaller than the requested width and height.
	        BitMatrix bitMatrix = deleteWhite(encode);
	        int w = bitMatrix.getWidth();
	        int h = bitMatrix.getHeight();
	        int[] data = new int[w * h];
	        for (int y = 0; y < h; y++) {
	            for (int x = 0; x < w; x++) {
	                // Set modules become opaque black pixels and clear ones opaque white, stored
	                // row by row at index y*w+x.
	                if (bitMatrix.get(x, y))
	                    data[y * w + x] = 0xff000000;
	                else
	                    data[y * w + x] = 0xffffffff;
	            }
	        }
	        Bitmap bitmap = Bitmap.createBitmap(data, 0, w,w, h,
	                Bitmap.Config.ARGB_8888);
	        // addLogo returns the code unchanged when the logo resource cannot be decoded into a
	        // bitmap.
	        bitmap = addLogo(bitmap, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.wepay));
	        return bitmap;
	    } catch (WriterException e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	
	private static Bitmap addLogo(Bitmap bitmap, Bitmap logo) {
	    if (bitmap == null) {
	        return null;
	    }
	    if (logo == null) {
	        return bitmap;
	    }
	    int bitmapWidth = bitmap.getWidth();
	    int bitmapHeight = bitmap.getHeight();
	    int logoWidth = logo.getWidth();
	    int logoHeight = logo.getHeight();
	    if (bitmapWidth == 0 || bitmapHeight == 0) {
	        return null;
	    }
	    if (logoWidth == 0 || logoHeight == 0) {
	        return bitmap;
	    }
	 
	    // logo is scaled to a fifth of the code's width
	    float scaleFactor = bitmapWidth * 1.0f / 5 / logoWidth;
	 
	    Bitmap newBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
	    try {
	        Canvas canvas = new Canvas(newBitmap);
	        canvas.drawBitmap(bitmap, 0, 0, null);
	        canvas.save();
	        // Scaling about the centre keeps the logo centred, because it is drawn centred in
	        // unscaled coordinates and then shrunk toward the middle. For a 480-pixel code and a
	        // 120-pixel logo, the factor is 480/5/120 = 0.8, so the logo covers 96 pixels around
	        // the centre.
	        canvas.scale(scaleFactor,scaleFactor, bitmapWidth / 2, bitmapHeight / 2);
	        canvas.drawBitmap(logo, (bitmapWidth - logoWidth) / 2, (bitmapHeight - logoHeight) / 2, null);
	        canvas.restore();
	    } catch (Exception e) {
	        newBitmap = null;
	        e.getStackTrace();
	    }
	 
	    return newBitmap;
	}
	
	/**
	 * Crops the white border around the QR code, leaving a small margin.
	 * 
	 * @param matrix
	 *            encoded QR code
	 * @return the cropped matrix
	 */
	private static BitMatrix deleteWhite(BitMatrix matrix) {
	    // getEnclosingRectangle gives the left, top, width and height of the set modules.
	    int[] rec = matrix.getEnclosingRectangle();
	    // The result is 4 pixels wider and taller than that rectangle and is read starting one
	    // pixel above and to the left of it. A rectangle at 10,10 of 300 by 300 gives a 304 by 304
	    // matrix copied from source x and y 9 through 312.
	    int resWidth = rec[2] + 4;
	    int resHeight = rec[3] + 4;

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

	@Override
	public void onClick(View v) {
		// The check button is the only view registered with this listener, so a click just closes
		// the screen.
		finish();
	}
	
}
