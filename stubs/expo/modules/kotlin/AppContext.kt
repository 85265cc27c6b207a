// Stand-in for Expo Modules Core (expo.modules.kotlin): the JavaScript host of the Expo native
// modules is not in this repository and its runtime cannot run here. This plain host keeps each
// module's definition so that a caller can look up a module and call its functions by name.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.ExpoModulesPackageList

/**
 * What the host hands to each module: the application's context, the activity in front (if any),
 * and the registry of the modules that autolinking lists, each under its definition's name.
 */
class AppContext(val reactContext: Context?, var currentActivity: Activity? = null) {
  val registry: Map<String, ModuleHolder> by lazy {
    ExpoModulesPackageList.getModulesList()
      .map { ModuleHolder(it.getDeclaredConstructor().newInstance(), this) }
      .associateBy { it.name }
  }
}
