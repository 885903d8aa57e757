/*
 * Binds to a remote ad service over AIDL and turns a caller's view into an ad slot. init stores
 * the context and host package name and starts the bind; showAD hides the target, gives it a click
 * handler that opens the remote app's activity, then either asks the bound ADController for ad
 * info by code or parks the request in static fields that onServiceConnected replays once. When
 * the callback delivers JSON it is parsed into ADInfo, the image is loaded with Glide as a rounded
 * background, and the target is re-parented into a wrapper FrameLayout that carries an ad label
 * and a close icon. All state is static and shared, and init must run before showAD or unBindAidl
 * because both use the stored context.
 */
package com.belranex.adsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.congren.littlevideo.ADCallback;
import com.congren.littlevideo.ADController;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class ADSDK {
    private static final String TAG = "ADSDK";
    /**
     * Non-null only between a successful connection and the next disconnect, binder death or
     * unbind; showAD uses it to choose between querying at once and deferring the request.
     */
    private static ADController adController;
    /**
     * isBinding is true from the bindService call until the connection arrives or is dropped, and
     * isBound is true while connected; bindAidl refuses to start while either is set.
     */
    private static boolean isBound = false;
    private static boolean isBinding = false;  // 绑定状态标志
    /**
     * Set by unBindAidl; if it is still set when a connection arrives, onServiceConnected unbinds
     * immediately instead of using the service.
     */
    private static boolean unbindRequested = false;  // 解绑请求标志
    private static String pkg;
    private static Context context;
    /**
     * code through clickListener hold a single pending showAD request, so a second call made
     * before the service connects overwrites the first.
     */
    private static String code;
    private static View targetView;
    private static TextView titleView;
    private static int radius;
    private static View.OnClickListener clickListener;
    /**
     * Id given to the label-and-close-icon row, so isViewAlreadyProcessed and dismissAD can find
     * it inside a wrapper.
     */
    private static final int VIEW_ID = 0x7F000001;

    /**
     * Registered on the binder in onServiceConnected; when the remote process dies it clears the
     * same state as onServiceDisconnected, so the next showAD binds again.
     */
    public static IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            Log.d(TAG, "onServiceDisconnected");
            isBinding = false;
            isBound = false;
            unbindRequested = false;
            adController = null;
        }
    };

    // 创建 ServiceConnection 实例
    private static final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected, unbindRequested: " + unbindRequested);
            isBinding = false;
            isBound = true;

            // 如果在连接过程中请求了解绑，立即执行解绑
            if (unbindRequested) {
                Log.d(TAG, "Unbinding service immediately after connection");
                unbindServiceSafely();
                return;
            }

            adController = ADController.Stub.asInterface(service);
            try {
                service.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Replays the request stored while the service was connecting, then clears it with
            // empty values so it is not shown again on a later reconnect.
            if (!TextUtils.isEmpty(code)) {
                showAD(code, targetView, titleView, radius, clickListener);
                setParams("", null, null, 0, null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            isBinding = false;
            isBound = false;
            unbindRequested = false;
            adController = null;
        }
    };

    private static void bindAidl() {
        Log.d(TAG, "bindAidl, isBinding: " + isBinding + ", isBound: " + isBound);
        if (!isBinding && !isBound) {  // 防止重复绑定
            // Cleared here so an earlier unBindAidl call, which may have left the flag set, does
            // not cancel this new connection.
            unbindRequested = false;  // 重置解绑标志
            isBinding = true;
            isBound = false;
            Intent intent = new Intent();
            intent.setPackage("com.congren.littlevideo");
            intent.setAction("com.congren.littlevideo.aidl");
            // The intent names a package and action, not a class, so it targets whichever service
            // in that package handles the action.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Log.w(TAG, "Service already binding or bound");
        }
    }

    /**
     * Builds a horizontal row holding the label text and a 30dp close icon, pinned to the
     * wrapper's top-end corner; it is added after the inner container, so it is drawn on top of
     * the ad.
     */
    private static void addAdTagToWrapper(FrameLayout wrapper, View targetView, View titleView, View.OnClickListener listener) {
        if (targetView == null || wrapper == null) {
            return;
        }
        
        try {
            LinearLayout linearLayout = new LinearLayout(targetView.getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setId(VIEW_ID);

            TextView textView = new TextView(targetView.getContext());
            textView.setText("广告");
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewParams.gravity = Gravity.CENTER_VERTICAL;
            textView.setLayoutParams(textViewParams);

            ImageView imageView = new ImageView(targetView.getContext());
            // The icon is looked up by name in the host app's resources using pkg, not through
            // this library's R class.
            imageView.setImageResource(context.getResources().getIdentifier("ic_cancel_ad", "mipmap", pkg));

            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                    dpToPx(targetView.getContext(), 30),
                    dpToPx(targetView.getContext(), 30));
            imageViewParams.gravity = Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(imageViewParams);
            
            // 直接设置点击事件
            imageView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(v);
                } else {
                    // 默认隐藏行为
                    wrapper.setVisibility(View.GONE);
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
            });

            linearLayout.addView(textView);
            linearLayout.addView(imageView);

            FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.gravity = Gravity.TOP | Gravity.END;

            // These margins are raw pixels, unlike the icon size, which goes through dpToPx.
            linearLayoutParams.topMargin = 5;
            linearLayoutParams.rightMargin = 10;

            linearLayout.setLayoutParams(linearLayoutParams);

            wrapper.addView(linearLayout);
        } catch (Exception e) {
            Log.e(TAG, "Error adding ad tag", e);
        }
    }

    // 手动解绑服务
    public static void destroy() {
        unBindAidl();
    }

    /**
     * Only hides the ad when the target sits two FrameLayouts deep, as performSafeLayoutSetup
     * leaves it; the wrapping itself stays in place, and the title view is hidden in every case.
     */
    public static void dismissAD(View targetView, View titleView) {
        if (targetView == null) {
            return;
        }
        ViewParent parent = targetView.getParent();
        if (parent instanceof FrameLayout) {
            ViewParent parentOfParent = parent.getParent();
            if (parentOfParent instanceof FrameLayout) {
                FrameLayout wrapper = (FrameLayout) parentOfParent;

                if (wrapper != null) {
                    LinearLayout linearLayout = wrapper.findViewById(VIEW_ID);
                    if (linearLayout != null) {
                        linearLayout.setVisibility(View.GONE);
                    }
                    targetView.setVisibility(View.GONE);
                }

            }
        }
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }

    }

    /**
     * Truncates toward zero: 30dp at density 2.75 gives 82.5, which becomes 82px.
     */
    private static int dpToPx(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * Must run before any showAD call; it starts binding at once, so the service is often
     * connected by the time an ad is requested.
     */
    public static void init(Context context) {
        ADSDK.context = context;
        ADSDK.pkg = context.getPackageName();
        ADSDK.bindAidl();
    }

    /**
     * A null view counts as processed, so showAD ignores it. Otherwise a view is treated as
     * processed when it sits in the layout performSafeLayoutSetup builds: an inner FrameLayout
     * inside a wrapper FrameLayout that holds the ad tag container (VIEW_ID).
     */
    private static boolean isViewAlreadyProcessed(View targetView) {
        if (targetView == null) {
            return true;
        }
        
        ViewParent parent = targetView.getParent();
        if (parent instanceof FrameLayout && parent.getParent() instanceof FrameLayout) {
            FrameLayout wrapper = (FrameLayout) parent.getParent();
            for (int i = 0; i < wrapper.getChildCount(); i++) {
                // Only direct children of the wrapper are checked, which is where
                // addAdTagToWrapper puts the row.
                if (wrapper.getChildAt(i).getId() == VIEW_ID) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Produces parent → new wrapper (with the target's old layout params and index) → inner
     * FrameLayout → target at MATCH_PARENT, then adds the tag row to the wrapper, so the wrapper
     * fills the slot the target used.
     */
    private static void performSafeLayoutSetup(ViewGroup parent, View targetView, View titleView, View.OnClickListener listener) {
        if (targetView == null || parent == null) {
            return;
        }
        
        try {
            // 从原父容器中移除
            ViewGroup originalParent = (ViewGroup) targetView.getParent();
            // The index is read before the target leaves its parent, so the wrapper takes its place.
            int index = parent.indexOfChild(targetView);
            if (originalParent != null) {
                originalParent.removeView(targetView);
            }

            // Read after removal; a detached view keeps its LayoutParams, so the wrapper can reuse
            // them.
            ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
            
            if (index >= 0) {
                parent.removeView(targetView);
            } else {
                // If the target was not a direct child of parent, the wrapper is appended as the
                // last child.
                index = parent.getChildCount();
            }

            // 创建包装容器
            FrameLayout newWrapper = new FrameLayout(targetView.getContext());
            newWrapper.setLayoutParams(layoutParams);

            FrameLayout innerContainer = new FrameLayout(targetView.getContext());
            innerContainer.addView(targetView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            newWrapper.addView(innerContainer);
            parent.addView(newWrapper, index);

            // 添加广告标记
            addAdTagToWrapper(newWrapper, targetView, titleView, listener);
            
        } catch (Exception e) {
            Log.e(TAG, "Error in performSafeLayoutSetup", e);
        }
    }

    private static void setLayout(ViewGroup parent, View targetView, View titleView, View.OnClickListener listener) {
        // Locks on the class so that two layout setups never interleave their remove and add
        // steps.
        synchronized (ADSDK.class) {
            performSafeLayoutSetup(parent, targetView, titleView, listener);
        }
    }

    /**
     * Also used with empty values and nulls to clear the pending request after it has been
     * replayed.
     */
    private static void setParams(String code, View targetView, TextView titleView, int radius, View.OnClickListener listener) {
        ADSDK.code = code;
        ADSDK.targetView = targetView;
        ADSDK.titleView = titleView;
        ADSDK.radius = radius;
        ADSDK.clickListener = listener;
    }

    /**
     * Does nothing when the URL is empty; the target becomes visible only once the bitmap arrives,
     * so until then it stays hidden.
     */
    private static void setUrlBackground(View targetView, TextView titleView, String url, String title, int radius) {
        if (targetView != null && !TextUtils.isEmpty(url)) {
            if (titleView != null) {
                titleView.setSingleLine();
                // The title is kept to one line, shortened in the middle, and gets a black
                // background only when a non-empty title is supplied.
                titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                    titleView.setBackgroundColor(Color.BLACK);
                }
            }
            Glide.with(targetView.getContext())
                    .asBitmap()
                    .load(url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(targetView.getResources(), resource);
                            // The radius is passed straight through as pixels.
                            roundedBitmapDrawable.setCornerRadius(radius);
                            targetView.setBackground(roundedBitmapDrawable);
                            targetView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }
    }

    /**
     * Overloads fill in null for the title view and/or the close listener.
     */
    public static void showAD(String code, View targetView, int radius) {
        showAD(code, targetView,null, radius, null);
    }

    public static void showAD(String code, View targetView, int radius, View.OnClickListener listener) {
        showAD(code, targetView,null, radius, listener);
    }

    public static void showAD(String code, View targetView, TextView titleView, int radius) {
        showAD(code, targetView,titleView, radius, null);
    }

    public static void showAD(String code, View targetView, TextView titleView, int radius, View.OnClickListener listener) {
        if (TextUtils.isEmpty(code) || targetView == null) {
            return;
        }
        
        // 防止重复处理同一个 View
        if (isViewAlreadyProcessed(targetView)) {
            return;
        }

        // Kept hidden until setUrlBackground shows it with the loaded image, while the title, if
        // given, is shown straight away.
        targetView.setVisibility(View.GONE);
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
        }
        
        // Opens the remote app's main activity with the ad code, the host package and, once the
        // callback has set it, the ad id from the view tag; NEW_TASK is needed because context
        // need not be an Activity.
        targetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                intent.setComponent(new ComponentName("com.congren.littlevideo",
                        "com.congren.littlevideo.MainActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("code", code);
                intent.putExtra("pkg", pkg);
                Object tag = targetView.getTag();
                if (tag instanceof String) {
                    intent.putExtra("id", (String) tag);
                }
                context.startActivity(intent);
            }
        });

        // Captured now and reused when the callback runs later; a view without a parent is
        // rejected even on the deferred path.
        ViewGroup parent = (ViewGroup) targetView.getParent();
        if (parent != null) {
            if (adController != null) {
                try {
                    ADCallback.Stub callback = new ADCallback.Stub() {
                        @Override
                        public boolean onInfoChanged(String info) throws RemoteException {
                            Log.d(TAG, "info==" + info);
                            if (TextUtils.isEmpty(info)) {
                                return false;
                            }
                            // Fields of ADInfo are filled from the JSON by Gson; invalid JSON
                            // throws out of this callback before any UI change.
                            Gson gson = new Gson();
                            ADInfo bean = gson.fromJson(info, new TypeToken<ADInfo>() {
                            }.getType());
                            if (bean != null) {
                                // 设置 ID 并更新 UI
                                targetView.setTag(bean.getId());
                                targetView.post(() -> {
                                    setUrlBackground(targetView, titleView, bean.getImg_main(), bean.getTitle(), radius);
                                    // 使用最安全的方式设置布局
                                    setLayout(parent, targetView, titleView, listener);
                                });
                            }
                            // Returns false whether or not info was usable.
                            return false;
                        }
                    };
                    adController.getInfoByCode(code, pkg, callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // Stored while the service is still connecting too; onServiceConnected replays it.
                setParams(code, targetView, titleView, radius, listener);
                // bindAidl repeats this check and also skips when already bound.
                if (!isBinding) {  // 防止重复绑定
                    bindAidl();
                }
            }
        } else {
            throw new IllegalArgumentException("目标 View 必须已添加到父容器中");
        }
    }

    /**
     * When neither binding nor bound, the flag stays set until the next bindAidl clears it;
     * otherwise unbindServiceSafely resets it straight away.
     */
    public static void unBindAidl() {
        Log.d(TAG, "unBindAidl, isBinding: " + isBinding + ", isBound: " + isBound + ", unbindRequested: " + unbindRequested);

        unbindRequested = true;
        if (isBinding || isBound) {
            unbindServiceSafely();
        }
    }

    /**
     * The finally block resets every flag and the controller even when unbindService throws, for
     * example if the connection was never registered.
     */
    private static void unbindServiceSafely() {
        Log.d(TAG, "unbindServiceSafely");
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            Log.w(TAG, "Error unbinding service", e);
        } finally {
            isBinding = false;
            isBound = false;
            unbindRequested = false;
            adController = null;
        }
    }
}
