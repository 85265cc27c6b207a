package king;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import pers.pslilysm.sdk_library.util.LifecycleBoundObserver;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A live value's observers, each kept while its owner lives: observe registers the observer and,
 * on the owner's lifecycle, the callback that drops it when the owner is destroyed.
 */
public class NPBMutableLiveData<T> {
    public final Set<Observer<? super T>> observers = new CopyOnWriteArraySet<>();

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        observers.add(observer);
        owner.getLifecycle().addObserver(new LifecycleBoundObserver(this, observer));
    }
}
