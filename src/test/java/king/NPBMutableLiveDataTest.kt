/*
 * Checks that NPBMutableLiveData drops an observer once its lifecycle owner is destroyed. An
 * observer whose owner is still alive stays registered.
 */
package king

import androidx.activity.ComponentActivity
import androidx.lifecycle.Observer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NPBMutableLiveDataTest {
    @Test
    fun anObserverIsDroppedWhenItsOwnerIsDestroyed() {
        val liveData = NPBMutableLiveData<String>()
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val other = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val observer = Observer<String> { }
        val kept = Observer<String> { }
        liveData.observe(screen.get(), observer)
        liveData.observe(other.get(), kept)

        // Walking the activity through pause, stop and destroy brings its lifecycle to DESTROYED;
        // other is left resumed.
        screen.pause().stop().destroy()

        assertEquals(setOf(kept), liveData.observers)
    }
}
