/*
 * Holds one app's display, version and download fields as public mutable state, which callers set
 * directly or which getApkInfo fills from the device's PackageManager. getApkInfo and isAvilible
 * both look up an installed package by name with flags 0. getApkInfo builds a new item from that
 * lookup, while isAvilible only reports whether the lookup succeeded. transferHashMap exports
 * three identity fields, and toString dumps every field.
 */
package com.jx.market.common.entity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.jx.market.R;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;

import java.util.HashMap;

/**
 * AppItem应用信息实体对象，封装App应用具备的各项属性
 */
public class AppItem {

	public long mId;// id
	public String mKey;// key
	public String mProductId;// 配置文件游戏id
	public String mTitle;// 应用名称
	public String mInfo;// 描述
	public String mInfo2;
	public String mAppName;// 应用名
	public String mPackageName;// 包名
	/**
	 * Typed as Object; getApkInfo stores a Drawable here, or null when loading the icon ran out of
	 * memory.
	 */
	public Object mIcon;// 图标
	public Object mData;
	// 说明:mCurrentVerison对应显示的是版本号，而mCurrentVersionString对应显示的是版本号描述
	public String mCurrentVersion;// 当前安装的版本号，比如：1.1
	public String mCurrentVersionString;// 当前安装的版本号描述，比如当前版本1.1
	public String mNewVersion;// 升级版本号，比如：1.2
	public String mNewVersionString;// 升级版本号描述，比如发现新版本1.2
	public String mFilePath;

	public int mWeight;
	public int mProgress;

	public int mViewType;// item布局类型

	public boolean mIsUpdate;// false-没有升级，true-检测到有升级

	/**
	 * 升级/安装相关信息
	 */
	public String mDownloadUrl;// 下载接口url
	public String mSize;// 文件大小
	public int mStatus;// 下载状态
	public String mfileMD5;// 文件MD5值

	/**
	 * 根据包名获取本机已安装应用的AppItem信息
	 *
	 * @param packageName
	 * @return 未安装时返回null
	 */
	public static AppItem getApkInfo(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo = null;
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, which
			// skips the rest of the block and ends in the null return below.
			pkgInfo = pm.getPackageInfo(packageName, 0);
			AppItem item = new AppItem();
			Drawable icon;
			// An OutOfMemoryError while loading the icon is caught here, so the item is still
			// returned with a null icon instead of the whole lookup failing.
			try {
				icon = pkgInfo.applicationInfo.loadIcon(pm);
			} catch (OutOfMemoryError e) {
				Utils.W("OutOfMemoryError when loading icon drawables from installed apps.");
				icon = null;
			}
			item.mIcon = icon;
			item.mAppName = pkgInfo.applicationInfo.loadLabel(pm).toString();
			item.mCurrentVersion = pkgInfo.versionName;
			// Fills the current_version string resource with versionName; if versionName is null,
			// it is formatted as the text "null".
			item.mCurrentVersionString = context.getString(R.string.current_version, pkgInfo.versionName);
			item.mPackageName = pkgInfo.packageName;
			// mKey is set to the package name, so for installed apps the key and mPackageName
			// always hold the same value.
			item.mKey = pkgInfo.packageName;
			return item;
		} catch (PackageManager.NameNotFoundException e) {
			Utils.E("getApkInfo NameNotFoundException for " + packageName, e);
		}
		// Reached only after NameNotFoundException has been logged.
		return null;
	}

	/**
	 * 将AppItem的部分信息转换为HashMap
	 *
	 * @return
	 */
	public HashMap<String, Object> transferHashMap() {

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// Only these three fields are exported under the keys appid, packagename and name; a null
		// field becomes a null value, which HashMap accepts.
		hashMap.put("appid", mProductId);
		hashMap.put("packagename", mPackageName);
		hashMap.put("name", mAppName);
		ZyLog.i("换断网下载","hashMap="+hashMap);
		return hashMap;
	}

	/**
	 * 应用信息转换成字符串表示形式（toString）
	 *
	 * @return
	 */
	@Override
	public String toString() {
		return "AppItem{" +
				"mId=" + mId +
				", mKey='" + mKey + '\'' +
				", mProductId='" + mProductId + '\'' +
				", mTitle='" + mTitle + '\'' +
				", mInfo='" + mInfo + '\'' +
				", mInfo2='" + mInfo2 + '\'' +
				", mAppName='" + mAppName + '\'' +
				", mPackageName='" + mPackageName + '\'' +
				", mIcon=" + mIcon +
				", mData=" + mData +
				", mCurrentVersion='" + mCurrentVersion + '\'' +
				", mCurrentVersionString='" + mCurrentVersionString + '\'' +
				", mNewVersion='" + mNewVersion + '\'' +
				", mNewVersionString='" + mNewVersionString + '\'' +
				", mFilePath='" + mFilePath + '\'' +
				", mWeight=" + mWeight +
				", mProgress=" + mProgress +
				", mViewType=" + mViewType +
				", mIsUpdate=" + mIsUpdate +
				", mDownloadUrl='" + mDownloadUrl + '\'' +
				", mSize='" + mSize + '\'' +
				", mStatus=" + mStatus +
				", mfileMD5='" + mfileMD5 + '\'' +
				'}';
	}

	/**
	 * 判断手机是否安装某应用
	 *
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isAvilible(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();// 获取PackageManager对象

		try {
			// getPackageInfo either returns a value or throws, so in practice the true branch or
			// the catch decides the result.
			if (pm.getPackageInfo(packageName, 0) != null) {
				return true;

			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return false;
	}

}
