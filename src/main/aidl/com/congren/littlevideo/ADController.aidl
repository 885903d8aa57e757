// Service interface of the ad host app (com.congren.littlevideo, action
// "com.congren.littlevideo.aidl"): asks for the ad of a slot code for a calling package.
package com.congren.littlevideo;

import com.congren.littlevideo.ADCallback;

interface ADController {
    void getInfoByCode(String code, String pkg, ADCallback cb);
}
