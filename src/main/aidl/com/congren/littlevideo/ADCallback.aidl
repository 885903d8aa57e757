// Callback of the ad host app (com.congren.littlevideo): it hands back one ad as JSON
// ({"id", "img_main", "title"}). Implemented by com.belranex.adsdk.ADSDK.
package com.congren.littlevideo;

interface ADCallback {
    boolean onInfoChanged(String infoJson);
}
