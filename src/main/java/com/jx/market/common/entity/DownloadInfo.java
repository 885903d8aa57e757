/*
 * Plain mutable record of one download's identity, source, size and progress. It has no behaviour
 * beyond toString, so callers set and read the public fields directly.
 */
package com.jx.market.common.entity;

public class DownloadInfo
{
	public long id;
	public String mVersion;
	public String mAppName;
	public String mPackageName;
	public int mStatus;
	/**
	 * Progress is kept both as text here and as an int in mProgressNumber; nothing in this class
	 * keeps the two, or mCurrentSize against mTotalSize, consistent.
	 */
	public String mProgress;
	public int mProgressNumber;
	public long mTotalSize;
	public long mCurrentSize;
	public int mProgressLevel;
	public String mFilePath;
	public String mIconUrl;

	public String mDownloadUrl;
	public String mDescrible;
	public String mfileMD5;

	/**
	 * Lists every field; string values are wrapped in single quotes, except mIconUrl.
	 */
	@Override
	public String toString() {
		return "DownloadInfo{" +
				"id=" + id +
				", mVersion='" + mVersion + '\'' +
				", mAppName='" + mAppName + '\'' +
				", mPackageName='" + mPackageName + '\'' +
				", mStatus=" + mStatus +
				", mProgress='" + mProgress + '\'' +
				", mProgressNumber=" + mProgressNumber +
				", mTotalSize=" + mTotalSize +
				", mCurrentSize=" + mCurrentSize +
				", mProgressLevel=" + mProgressLevel +
				", mFilePath='" + mFilePath + '\'' +
				", mIconUrl=" + mIconUrl +
				", mDownloadUrl='" + mDownloadUrl + '\'' +
				", mDescrible='" + mDescrible + '\'' +
				", mfileMD5='" + mfileMD5 + '\'' +
				'}';
	}
}
