package com.jx.market.common.observer;

/**
 * Receives what ObserverManager.notifyObserver sends, e.g. a common.entity.DownloadInfo or the
 * String "PayActivityFinished".
 */
public interface ObserverListener {
    void observerUpData(Object object);
}
