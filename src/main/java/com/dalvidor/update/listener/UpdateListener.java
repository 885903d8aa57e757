package com.dalvidor.update.listener;

/**
 * Outcome of UpdateHelper.check. noUpdate and onCheckError must be handled; the other calls are
 * hooks that do nothing unless overridden.
 */
public abstract class UpdateListener {

    /** The server has no version newer than the installed one. */
    public abstract void noUpdate();

    /** The check failed: an HTTP status, or a negative code for a network or parse failure. */
    public abstract void onCheckError(int code, String errorMsg);

    /** The user closed the update dialog without updating. */
    public void onUserCancel() {
    }

    /** The user left while the new version was downloading. */
    public void onUserCancelDowning() {
    }

    /** The user turned down the installation. */
    public void onUserCancelInstall() {
    }

    /**
     * The new version could not be installed (download failed, wrong checksum, or the installer
     * could not be started). goapp is true when the update was forced.
     */
    public void onInstallError(boolean goapp) {
    }
}
