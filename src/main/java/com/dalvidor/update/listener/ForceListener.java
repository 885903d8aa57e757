package com.dalvidor.update.listener;

/**
 * Told when the user turns an update down. forced is true for a forced update (the caller closes
 * the app) and false for an optional one (the caller goes on).
 */
public interface ForceListener {
    void onUserCancel(boolean forced);
}
