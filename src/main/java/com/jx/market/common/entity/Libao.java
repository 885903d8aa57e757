/*
 * Holds an app id, a broadcast package name and a list of LibaoDownload entries, bound from the
 * JSON keys appid, broadcastpkg and download, and picks one entry for a given channel. getDownLoad
 * makes two passes over the list. The first pass returns an exact channel match, and the second
 * falls back to the entry whose channel is "our".
 */
package com.jx.market.common.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.jx.market.common.util.ZyLog;

import java.io.Serializable;
import java.util.List;

public class Libao implements Serializable {
    private static final long serialVersionUID = 1L;

    @JSONField(name = "appid")
    private int appid;

    @JSONField(name = "broadcastpkg")
    private String broadcastpkg;

    @JSONField(name = "download")
    private List<LibaoDownload> libaoDownloads;

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public int getAppid() {
        return this.appid;
    }

    public String getBroadcastpkg() {
        return broadcastpkg;
    }

    public void setBroadcastpkg(String broadcastpkg) {
        this.broadcastpkg = broadcastpkg;
    }

    public void setLibaoDownloads(List<LibaoDownload> libaoDownloads) {
        this.libaoDownloads = libaoDownloads;
    }

    public List<LibaoDownload> getLibaoDownloads() {
        return this.libaoDownloads;
    }

    // 优先返回与渠道匹配的下载项，否则回退到"our"渠道
    public LibaoDownload getDownLoad(String channel) {
        ZyLog.d("zt", "getDownLoad:" + channel);
        // A null or empty list yields null before any matching is tried.
        if(libaoDownloads == null || libaoDownloads.size() == 0) return null;
        for (LibaoDownload libaoDownload : libaoDownloads) {
            ZyLog.d("zt", "getDownLoad info:" + libaoDownload.toString());
            // Calls equals on each entry's channel, so entries must have a non-null channel; a
            // null argument matches nothing and falls through to the fallback pass.
            if (libaoDownload.getChannel().equals(channel)) {
                // The first matching entry wins when several share a channel.
                return libaoDownload;
            }
        }
        // Example: for channel "abc" with entries on channels xyz and our, the first pass finds
        // nothing and this pass returns the "our" entry.
        for (LibaoDownload libaoDownload : libaoDownloads) {
            if (libaoDownload.getChannel().equals("our")) {
                return libaoDownload;
            }
        }
        // Neither the requested channel nor "our" was present.
        return null;
    }



    @Override
    public String toString() {
        return "Libao{" +
                "appid=" + appid +
                ", broadcastpkg='" + broadcastpkg + '\'' +
                ", libaoDownloads=" + libaoDownloads +
                '}';
    }
}
