package king

import androidx.lifecycle.ViewModel

/** The start-up state of the splash screen. */
class MainViewModel(private val repository: MainRepository) : ViewModel() {
    /** True while the start-up data loads; the splash screen stays up until then. */
    @Volatile
    var loading = false
        private set

    suspend fun loadStartupData() {
        loading = true
        try {
            repository.loadAppConfig()
        } finally {
            loading = false
        }
    }
}
