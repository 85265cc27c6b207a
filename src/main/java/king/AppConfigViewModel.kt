package king

import androidx.lifecycle.ViewModel

/** The app config for the screens: the one that the start-up loaded, or an empty one before that. */
class AppConfigViewModel(private val repository: MainRepository) : ViewModel() {
    val appConfig: AppConfig get() = repository.appConfig ?: AppConfig()
}
