package com.ixmelia.privacypolicysdk;

/**
 * Answer of the privacy-policy screen.
 */
public interface PrivacyPolicyCallback {
    /** The user agrees now, or agreed before. */
    void onAgreed();

    /** The user declined. */
    void onDisAgreed();
}
