package pers.pslilysm.sdk_library.util;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import king.NPBMutableLiveData;

// Drops the observer from the live data and unregisters itself once the owner is destroyed.
public final class LifecycleBoundObserver implements DefaultLifecycleObserver {
    public final NPBMutableLiveData liveData;
    public final Observer observer;

    public LifecycleBoundObserver(NPBMutableLiveData liveData, Observer observer) {
        this.liveData = liveData;
        this.observer = observer;
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        this.liveData.observers.remove(this.observer);
        // Unregistering ends the lifecycle's hold on this callback, which would otherwise keep the
        // live data and observer referenced.
        owner.getLifecycle().removeObserver(this);
    }
}
