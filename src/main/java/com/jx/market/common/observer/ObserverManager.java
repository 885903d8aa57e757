package com.jx.market.common.observer;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide fan-out between screens: notifyObserver calls every registered listener, in the
 * order they were added, on the calling thread.
 */
public class ObserverManager {

    private static ObserverManager sInstance;

    private final List<ObserverListener> mListeners = new ArrayList<ObserverListener>();

    private ObserverManager() {
    }

    public static synchronized ObserverManager getInstance() {
        if (sInstance == null) {
            sInstance = new ObserverManager();
        }
        return sInstance;
    }

    public synchronized void add(ObserverListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void remove(ObserverListener listener) {
        mListeners.remove(listener);
    }

    public void notifyObserver(Object object) {
        List<ObserverListener> listeners;
        synchronized (this) {
            // A copy, so that a listener may remove itself while being called.
            listeners = new ArrayList<ObserverListener>(mListeners);
        }
        for (ObserverListener listener : listeners) {
            listener.observerUpData(object);
        }
    }
}
