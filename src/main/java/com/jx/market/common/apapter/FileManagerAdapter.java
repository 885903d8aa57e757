/*
 * Binds a list of HashMap rows to list-item views in the manner of a SimpleAdapter. Each key in
 * mFrom feeds the view whose id sits at the same index in mTo, and the types of the value and of
 * the view decide how it is shown. newView caches the found child views in the row's tag, and
 * bindView reads them back. Once setProductList has run, getView rewrites each row's
 * "download_url" entry into a status code from the Session's downloading, installed and update
 * lists before binding; tapping the status text then requests product detail, installs a finished
 * file or launches the app.
 */
package com.jx.market.common.apapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jx.market.R;
import com.jx.market.common.download.DownloadManager;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.Utils;
import com.jx.market.ui.v2.util.GlideHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class FileManagerAdapter extends BaseAdapter implements Observer, ApiAsyncTask.ApiRequestListener {
	
	/**
	 * Supplied by the list owner so getView can pull the next page; lazyload is called only while
	 * isEnd is false and isLoadOver is true.
	 */
	public interface LazyloadListener {
		boolean isLoadOver();
		
		boolean isEnd();
		void lazyload();
	}
	
	private boolean mIsRankList;
	private boolean mIsProductList;
	private boolean mIsLazyLoad;
	
	private LazyloadListener mLazyloadListener;
	
	// Product list session
	private DownloadManager mDownloadManager;
	/**
	 * Shared Session collections read by getView and the click handler; only setProductList fills
	 * them, so they stay null for other lists.
	 */
	private ArrayList<String> mInstalledList;
	private HashMap<String, DownloadInfo> mDownloadingTask;
	private HashMap<String, UpgradeInfo> mUpdateList;
	/**
	 * Rows waiting for their product detail before a download can start, keyed by app id;
	 * onSuccess enqueues only when it can remove the reply's "appid" from here, so replies nobody
	 * asked for, or repeated ones, do nothing.
	 */
	private HashMap<String, HashMap<String, Object>> mDownloadExtraInfo;
	/**
	 * Page label passed to Utils.trackEvent for lazy-load events; setmPageType replaces it.
	 */
	private String mPageType = "产品列表页";
	
	private ArrayList<HashMap<String, Object>> mDataSource;
	/**
	 * Rows checked through a bound checkbox, keyed by "appid" and kept in step by
	 * mCheckChangeListener.
	 */
	private HashMap<String, HashMap<String, Object>> mCheckedList;
	/**
	 * Package name to ldpi icon URL, recorded when a download is started from a row.
	 */
	private HashMap<String, String> mIconCache;
    private Context mContext;
    private int mResource;
    private int[] mTo;
    private String[] mFrom;
    private LayoutInflater mInflater;
    private boolean mHasGroup;
    private int mDividerResource;
    
	public FileManagerAdapter(Context context,
            ArrayList<HashMap<String, Object>> data, int resource, String[] from,
            int[] to) {
		
		// A null list becomes an empty one so the add methods work; a given list is used by
		// reference, so the caller's changes appear after notifyDataSetChanged.
		if (data == null) {
			mDataSource = new ArrayList<HashMap<String,Object>>();
		}else {
			mDataSource = data;
		}
		
        mContext = context;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mInflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCheckedList = new HashMap<String, HashMap<String,Object>>();
        mIconCache = new HashMap<String, String>();
	}
    
    /**
     * Returns the live map itself, so changes made through it affect the adapter.
     */
    public HashMap<String, HashMap<String, Object>> getCheckedList() {
		return mCheckedList;
	}
    
	public void setContainsPlaceHolder(boolean hasGroup) {
		mHasGroup = hasGroup;
	}
	
	public void setPlaceHolderResource(int resource) {
		mDividerResource = resource;
	}
	
	public void setRankList() {
		mIsRankList = true;
	}
	
	public void setmPageType(String mPageType) {
		this.mPageType = mPageType;
	}
	
	/**
	 * Must run before the list is shown for status codes to be computed; it also registers this
	 * adapter as a Session observer so update() receives new downloading lists.
	 */
	public void setProductList() {
		mIsProductList = true;
		Session session = Session.get(mContext);
		session.addObserver(this);
		mDownloadManager = session.getDownloadManager();
		mInstalledList = session.getInstalledApps();
		mDownloadingTask = session.getDownloadingList();
		mUpdateList = session.getUpdateList();
		mDownloadExtraInfo = new HashMap<String, HashMap<String,Object>>();
	}
	
	@Override
	public int getCount() {
		if (mDataSource == null)
			return 0;
		return mDataSource.size();
	}

	@Override
	public Object getItem(int position) {
		if (mDataSource == null || position >= getCount())
			return null;
		return mDataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// With groups on, rows whose "place_holder" is true can't be selected, so every row must
		// then carry that key.
		if (mHasGroup) {
			return !isPlaceHolder(position);
		}else {
			return true;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row, which placeholder rows depend
		// on.
		return false;
	}

	@Override
	public boolean isEmpty() {
		if (mDataSource == null || mDataSource.size() == 0) {
			return true;
		}else {
			return super.isEmpty();
		}
	}
	
	public void clearData() {
		if (mDataSource != null) {
			mDataSource.clear();
			notifyDataSetChanged();
		}
	}

	private boolean isPlaceHolder(int pos) {
		return (Boolean)(mDataSource.get(pos).get("place_holder"));
	}
	
	@Override
	public int getItemViewType(int position) {
		// Type 1 is the divider layout and 0 the normal one; keeping both below getViewTypeCount
		// lets recycled views come back with the matching layout.
		if (mHasGroup && isPlaceHolder(position)) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		if (mHasGroup) {
			return 2;
		}
		return 1;
	}
	
	public void addData(ArrayList<HashMap<String, Object>> data) {
		if (data == null || data.size() <= 0)
			return;
		// Inserting at getCount(), which equals the size, appends the rows at the end.
		mDataSource.addAll(getCount(), data);
		notifyDataSetChanged();
	}
	
	public void addData(HashMap<String, Object> data) {
		if (data == null)
			return;
		mDataSource.add(getCount(), data);
		notifyDataSetChanged();
	}
	
	public void removeData(HashMap<String, Object> data) {
		if (mDataSource == null)
			return;
		mDataSource.remove(data);
		notifyDataSetChanged();
	}
	
	public void removeData(int index) {
		if (mDataSource == null)
			return;
		mDataSource.remove(index);
		notifyDataSetChanged();
	}

	public void insertData(HashMap<String, Object> data) {
		if (data == null)
			return;
		// Puts the row at the top, shifting every other row down by one.
		mDataSource.add(0, data);
		notifyDataSetChanged();
	}
	
	public void setLazyloadListener(LazyloadListener listener) {
		mIsLazyLoad = true;
		mLazyloadListener = listener;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// Asks for more rows when the fourth row from the end is drawn: with 20 rows, drawing
		// position 16 triggers it, provided the listener is not at the end and its last load has
		// finished.
		if (mIsLazyLoad && !mLazyloadListener.isEnd() && position == getCount() - 4) {
			synchronized (FileManagerAdapter.this) {
				if (mLazyloadListener.isLoadOver()) {
					mLazyloadListener.lazyload();
					Utils.trackEvent(mContext, mPageType, "产品延迟加载");
				}
			}
		}
        if (v == null) {
            v = newView(position, parent);
        }
        
        // Product rows get their status recomputed here. An active download writes its progress to
        // "info" and status 9 if it succeeded, else 1. An installed app that is not downloading
        // gets 10 if an update exists, else 11. Any other row keeps its stored value.
        if (mIsProductList && mDownloadingTask != null) {
        	HashMap<String, Object> data = mDataSource.get(position);
    		String packageName = (String) data.get("packagename");
    		if (mDownloadingTask.containsKey(packageName)) {
    			DownloadInfo info = mDownloadingTask.get(packageName);
    			data.put("info", info.mProgress);
    			data.put("download_url", info.mStatus == DownloadManager.Impl.STATUS_SUCCESS ? 9 : 1);
    		}else {
    			if (mInstalledList.contains(packageName)) {
    				if (mUpdateList.containsKey(packageName)) {
        				data.put("download_url", 10);
        			}else {
        				data.put("download_url", 11);
        			}
    			}
    		}
        }
        
        bindView(position, v);
        
        return v;
    }
	
    private View newView(int position, ViewGroup parent) {
    	View v;
    	// The layout is chosen once, when the view is created; the view type keeps recycled views
    	// on the same layout.
    	if (mHasGroup && isPlaceHolder(position)) {
        	v = mInflater.inflate(mDividerResource, parent, false);
    	}else {
    		v = mInflater.inflate(mResource, parent, false);
    	}
    	
    	final int[] to = mTo;
        final int count = to.length;
        // The holder array parallels mTo; an entry is null when the layout lacks that id, and
        // bindView skips those.
        final View[] holder = new View[count];

        for (int i = 0; i < count; i++) {
            holder[i] = v.findViewById(to[i]);
        }

        v.setTag(holder);

        return v;
    }
    
	/**
	 * Walks the mFrom/mTo pairs: a null value hides its view; otherwise the view's class picks the
	 * binding. Checkable is tested before Button and TextView, which a CheckBox also is, and
	 * ImageButton before its superclass ImageView, so image buttons are left untouched.
	 */
	private void bindView(int position, View view) {
		final HashMap<String, Object> dataSet = mDataSource.get(position);
		if (dataSet == null) {
			return;
		}
		final View[] holder = (View[]) view.getTag();
		final String[] from = mFrom;
	    final int[] to = mTo;
	    final int count = to.length;
	    
		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			
			if (v != null) {
				final Object data = dataSet.get(from[i]);
				if (data == null) {
					v.setVisibility(View.GONE);
					continue;
				}else
					v.setVisibility(View.VISIBLE);
				
				if (v instanceof Checkable) { // CheckBox
	                // The position in the tag lets mCheckChangeListener find the row.
	                v.setTag(Integer.valueOf(position));
	                if (data instanceof Boolean) {
	                    ((Checkable) v).setChecked((Boolean) data);
	                    ((CompoundButton) v).setOnCheckedChangeListener(mCheckChangeListener);
	                } else {
	                    throw new IllegalStateException(v.getClass().getName() +
	                            " should be bound to a Boolean, not a " + data.getClass());
	                }
	            } else if (v instanceof Button) { // Button
					// A Button receives the value as its tag rather than as text.
					v.setTag(data);
				} else if (v instanceof ImageButton) { // ImageButton
					continue;
				} else if (v instanceof ImageView) { // ImageView
					setViewImage(position, (ImageView) v, data);
				} else if (v instanceof RatingBar) {
					setViewRating((RatingBar) v, data);
				} else if (v instanceof TextView) {
					// Note: keep the instanceof TextView check at the bottom of
					// these
					// ifs since a lot of views are TextViews (e.g. CheckBoxes).
					setViewText(position, (TextView) v, data);
				} else {
					throw new IllegalStateException(
							v.getClass().getName()
									+ " is not a "
									+ " view that can be bounds by this SimpleAdapter");
				}
			}
		}
	}
    
    protected void setViewResource(View view, int resource, int[] images) {
		if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			// Reads the image index from row number `resource`, under the key that is that number
			// as text: resource 3 reads row 3's "3" entry, and that entry picks from images.
			iv.setImageResource(images[(Integer) (mDataSource.get(resource).get(String.valueOf(resource)))]);
		}
	}

	private void setViewRating(RatingBar v, Object data) {
		if (data instanceof Integer) {
			// Ratings are stored in tenths: 35 becomes 3.5 stars. Values that are not Integers are
			// ignored.
			int raty = Integer.parseInt(String.valueOf(data));
			v.setRating(raty / 10f);
		}
	}

	/**
	 * Called by bindView() to set the text for a TextView. An Integer value is
	 * treated as a download status.
	 * 
	 * @param v TextView that is to be bound
	 * @param data Object to bind to the TextView
	 */
	private void setViewText(int position, TextView v, Object data) {
        if (data instanceof byte[]) {
        	// Byte arrays are decoded as UTF-8 text by Utils.getUTF8String.
        	v.setText(Utils.getUTF8String((byte[]) data));
        }else if (data instanceof CharSequence) {
			v.setText((CharSequence)data);
		} else {
			if (data instanceof Integer) {
				
				// Download logo manager
				v.setTag(position);
				int status = (Integer) data;
				// The top compound drawable (index 1) takes the status as its level, so the icon
				// follows the status code.
				Drawable downloadLogo = v.getCompoundDrawables()[1];
				downloadLogo.setLevel(status);
				// Status codes: 0 shows the row's "price", 1 downloading, 9 downloaded, 11
				// installed, 10 update.
				if (status == 0) {
					v.setText((String)mDataSource.get(position).get("price"));
				}else if (1 == status) {
		        	v.setText(mContext.getString(R.string.download_status_downloading));
				}else if (9 == status) {
		        	v.setText(mContext.getString(R.string.download_status_downloaded));
				}else if (11 == status) {
		        	v.setText(mContext.getString(R.string.download_status_installed));
				}else if (10 == status) {
		        	v.setText(mContext.getString(R.string.operation_update));
				}else {
		        	// Any other code shows the row's "info" entry, which getView fills with
		        	// progress for active downloads.
		        	v.setText((String)mDataSource.get(position).get("info"));
				}
				
				v.setOnClickListener(mDownloadListener);
			}
		}
	}

	private void setViewImage(int position, ImageView v, Object data) {
        // Detaches the previous drawable's callback so it no longer invalidates this reused view.
        Drawable recycledDrawable = v.getDrawable();
        if (recycledDrawable != null) {
            recycledDrawable.setCallback(null);
        }
		if (data instanceof Drawable) {
			v.setImageDrawable((Drawable) data);
		}else if (data instanceof String) {
			String uri = (String) data;
			GlideHelper.CreatedGlide()
				.load(uri)
				.into(v);
		}else if (data instanceof Boolean) {
			boolean flag = (Boolean) data;
			if (flag) {
				v.setVisibility(View.VISIBLE);
			}else {
				// INVISIBLE hides the image but keeps its space in the layout.
				v.setVisibility(View.INVISIBLE);
			}
		}

	}
    
	@Override
	public void onError(int requestId, int errorCode) {
		// Any failed request, including a product-detail fetch, shows the same error toast; the
		// row stays at status 1 and stays pending in mDownloadExtraInfo.
		Utils.makeEventToast(mContext, mContext.getString(R.string.alert_dialog_error), false);
	}

	@Override
	public void onSuccess(int requestId, Object object) {
		// The product detail asked for by a download or update tap: its download URL is enqueued.
		HashMap<String, Object> detail = (HashMap<String, Object>) object;
		// The remove call both checks that this adapter asked for the detail and clears the
		// pending entry.
		if (detail != null && mDownloadExtraInfo.remove(detail.get("appid")) != null) {
			String packageName = (String) detail.get("packagename");
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse((String) detail.get("download_url")));
			request.setTitle((String) detail.get("name"));
			request.setPackageName(packageName);
			request.setIconUrl((String) detail.get("icon_url"));
			mDownloadManager.enqueue(request);
		}
	}
	
	/**
	 * Keeps the row's "is_checked" entry and mCheckedList in step with the checkbox; the position
	 * comes from the tag set in bindView.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int position = (Integer) buttonView.getTag();
			HashMap<String, Object> dataSet = mDataSource.get(position);
			dataSet.put("is_checked", isChecked);
			
			if (isChecked) {
				mCheckedList.put((String)dataSet.get("appid"), dataSet);
			}else {
				mCheckedList.remove((String)dataSet.get("appid"));
			}
			
			buttonView.setChecked(isChecked);
		}
	};
	
	// Listener for product download.
	private View.OnClickListener mDownloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The status comes from "download_url", which getView has rewritten to a code.
			int position = (Integer)v.getTag();
			HashMap<String, Object> data = mDataSource.get(position);
			int status = (Integer)data.get("download_url");

			// Status 0 or 10 starts a download. The row is set to 1 before the request so it shows
			// downloading at once; the enqueue waits for the detail reply.
			if (0 == status || 10 == status) {
				String appId = (String)data.get("appid");
				String iconUrl = (String)data.get("ldpi_icon_url");
				String packageName = (String)data.get("packagename");
				if (appId == null && mUpdateList.containsKey(packageName)) {
					// A downloaded file's row has no product id; its update carries one.
					appId = mUpdateList.get(packageName).pid;
				}
				data.put("download_url", 1);
				mIconCache.put(packageName, iconUrl);
				mDownloadExtraInfo.put(appId, data);
				// The download starts once the product detail (with its download URL) arrives.
				MarketAPI.getProductDetail(mContext, FileManagerAdapter.this, appId);
				notifyDataSetChanged();
			}else if (9 == status) {
				String packageName = (String)data.get("packagename");
				String filePath = (String)data.get("info");
				DownloadInfo info = mDownloadingTask.get(packageName);
				if (info != null) {
					Utils.installApkNoMD5(mContext, new File(info.mFilePath));
				}else if (!TextUtils.isEmpty(filePath)) {
					Utils.installApkNoMD5(mContext, new File(filePath));
				}
			}else if (11 == status) {
				String packageName = (String)data.get("packagename");
				Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
				if (intent != null) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			}
		}
	};
	
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof HashMap) {
			mDownloadingTask = (HashMap<String, DownloadInfo>) data;
			notifyDataSetChanged();
		}

		if (data instanceof Integer) {
			notifyDataSetChanged();
		}
	}
}
