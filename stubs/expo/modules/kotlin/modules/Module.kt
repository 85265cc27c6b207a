// Stand-in for Expo Modules Core's Module (see ../AppContext.kt): a native module's base class.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host (ModuleHolder) before any of the module's functions is called. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
