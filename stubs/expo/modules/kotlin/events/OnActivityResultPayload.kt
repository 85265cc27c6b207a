// Stand-in for Expo Modules Core's OnActivityResultPayload (see ../AppContext.kt): what the host
// hands to a module's OnActivityResult when an activity it started returns.
package expo.modules.kotlin.events

import android.content.Intent

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
