/*
 * Drives three modules in turn through one registry built from the application and a live
 * Activity. MediaCore reserves, probes and removes a probe file. Qq registers, sees a package
 * installed through the shadow package manager and finishes a login once its sign-in result is fed
 * back by hand. SupportChatMessageSelection wraps a selectable message view. The Activity is both
 * the host that starts the sign-in for result and the context of the created views.
 */
package example

import android.app.Activity
import android.content.pm.PackageInfo
import android.widget.TextView
import com.tencent.connect.common.AssistActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.PromiseImpl
import expo.modules.kotlin.events.OnActivityResultPayload
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the JavaScript host of the Expo modules: it creates the modules that autolinking lists
 * with a stand-in AppContext and calls their functions by name, printing what each call answers.
 * An example, run by the README's command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class ExpoHost {
    private val app = RuntimeEnvironment.getApplication()
    private val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val modules = AppContext(app, screen).registry

    private fun call(module: String, name: String, vararg args: Any?): PromiseImpl {
        val promise = PromiseImpl()
        // getValue throws when no module of that name is registered; the varargs become the
        // argument list in the given order.
        modules.getValue(module).call(name, args.toList(), promise)
        // The state is read as soon as call returns, so a function that settles later, like login
        // before its activity result arrives, prints as pending.
        println("$module.$name(${args.joinToString()}) -> " + when {
            !promise.isSettled -> "pending"
            promise.error != null -> "rejected ${promise.error!!.code}: ${promise.error!!.message}"
            else -> promise.value
        })
        return promise
    }

    @Test
    fun run() {
        println("modules: ${modules.keys}")
        println("MediaCore.buildId = ${modules.getValue("MediaCore").constants["buildId"]}")
        // The path answered by createProbeFile is passed on unchanged to probe and then to
        // removeProbeFile.
        val probeFile = call("MediaCore", "createProbeFile").value
        call("MediaCore", "probe", probeFile)
        call("MediaCore", "removeProbeFile", probeFile)

        val qq = modules.getValue("Qq")
        call("Qq", "registerApp", "1101234567")
        // Installed before isInstalled is called, so that call sees the package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        call("Qq", "isInstalled")
        val login = call("Qq", "login")
        // login has started an activity for result from screen; its intent and request code are
        // taken from the shadow here.
        val signIn = shadowOf(screen).nextStartedActivityForResult
        // AssistActivity runs with that intent, and its shadow gives back the result code and
        // intent it set.
        val answer = shadowOf(Robolectric.buildActivity(AssistActivity::class.java, signIn.intent).setup().get())
        // The answer goes back with the original request code; login's promise is read only after
        // this delivery.
        qq.onActivityResult(screen, OnActivityResultPayload(signIn.requestCode, answer.resultCode, answer.resultIntent))
        // The cast throws when the promise was rejected or is still pending, since value is then
        // not a QqLoginResult.
        val result = login.value as expo.modules.qq.QqLoginResult
        println("Qq.login settled -> openid ${result.openid}, accessToken ${result.accessToken}, expiresIn ${result.expiresIn}")

        val selection = modules.getValue("SupportChatMessageSelection")
        val host = selection.createView(screen)
        val message = TextView(screen).apply { setTextIsSelectable(true); text = "您好，您的问题已经记录" }
        // The message is made selectable before it is added; the print names whatever ActionMode
        // callback it then carries, or null.
        selection.addChildView(host, message)
        println("SupportChatMessageSelection: a message in ${host.javaClass.simpleName} selects with ${message.customSelectionActionModeCallback?.javaClass?.simpleName}")
    }
}
