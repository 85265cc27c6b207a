// Stand-in for the ExpoModulesPackageList that Expo's autolinking generates (see
// kotlin/AppContext.kt): the native modules that the app registers with the host.
package expo.modules

import expo.modules.kotlin.modules.Module
import expo.modules.mediacore.MediaCoreModule
import expo.modules.qq.QqModule
import expo.modules.supportchatmessageselection.SupportChatMessageSelectionModule

object ExpoModulesPackageList {
  fun getModulesList(): List<Class<out Module>> = listOf(
    MediaCoreModule::class.java,
    QqModule::class.java,
    SupportChatMessageSelectionModule::class.java,
  )
}
