package pers.pslilysm.sdk_library.util;

import king.LifecycleCallbacks;
import king.LifecycleSource;
import king.NPBMutableLiveData;
import king.Observer;

// Drops the observer from the live data and unregisters itself once the owner is destroyed.
public final class NPBMutableLiveData$observe$1 implements LifecycleCallbacks {
    public final NPBMutableLiveData liveData;
    public final Observer observer;

    public NPBMutableLiveData$observe$1(NPBMutableLiveData np, Observer observer) {
        this.liveData = np;
        this.observer = observer;
    }

    @Override
    public final void onDestroy(LifecycleSource owner) {
        this.liveData.observers.remove(this.observer);
        // Unregistering ends the lifecycle's hold on this callback, which would otherwise keep the
        // live data and observer referenced.
        owner.lifecycle().removeObserver(this);
    }
}
