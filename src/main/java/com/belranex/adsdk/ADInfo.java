package com.belranex.adsdk;

/**
 * One ad as the ad app sends it through ADCallback.onInfoChanged, parsed with Gson:
 * {"id": ..., "img_main": ..., "title": ...}.
 */
public class ADInfo {
    private String id;
    private String img_main;
    private String title;

    public String getId() {
        return id;
    }

    public String getImg_main() {
        return img_main;
    }

    public String getTitle() {
        return title;
    }
}
