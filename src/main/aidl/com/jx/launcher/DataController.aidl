// Service interface of the watch launcher (com.jx.launcher, action "com.zmapp.aidl.watchinfo").
// MyApplication only converts the binder with Stub.asInterface; no method is called.
package com.jx.launcher;

interface DataController {
    String getWatchInfo();
}
