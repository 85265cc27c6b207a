/*
 * Robolectric tests of ImageEraseActivity with native graphics, against a local AppServer.
 * startOnPicture writes a small PNG and opens the editor on it, and eraseAt turns a picture
 * coordinate into a short drag on the erase view and then taps preview. Results are read from the
 * first entry of editor.steps, and saving is checked against Robolectric's media store. signIn
 * goes through the repository so the session holds a token; the second test plants an unknown
 * token instead.
 */
package com.bravilin.king.downloader.ui.activity

import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import appserver.AppServer
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.idleUntil
import king.AppModule
import king.AppPreferences
import king.DependencyInjector
import king.UserInfo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEraseActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AppServer(File("stubs/appserver/app-config.json"))
    /**
     * A getter, so each use goes through the provider instead of holding one object from
     * construction time.
     */
    private val session get() = DependencyInjector.component().userSessionProvider.get()

    init {
        AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())
    }

    @After
    fun stopServer() = server.close()

    /** A 40x30 picture: red left half, blue right half, a green 4x4 spot at (10..13, 13..16). */
    private fun startOnPicture(): ImageEraseActivity {
        // The spot lies at x 10..13 and y 13..16, wholly inside the red half (x < 20), so a
        // correct erase fills it with red.
        val picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        for (y in 0 until 30) for (x in 0 until 40) picture.setPixel(x, y, if (x < 20) Color.RED else Color.BLUE)
        for (y in 13..16) for (x in 10..13) picture.setPixel(x, y, Color.GREEN)
        val file = File(app.cacheDir, "picture.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(app, ImageEraseActivity::class.java).putExtra("URI_EXTRA", Uri.fromFile(file))
        val activity = Robolectric.buildActivity(ImageEraseActivity::class.java, intent).setup().get()
        // The picture loads into the editor asynchronously, so the wait ends only once baseBitmap
        // is set.
        idleUntil { activity.binding.imageEraseEditor.baseBitmap != null }
        return activity
    }

    /** Paints one dab of the brush on the picture's point (x, y), then processes the mask. */
    private fun eraseAt(activity: ImageEraseActivity, x: Float, y: Float) {
        val editor = activity.binding.imageEraseEditor
        idleUntil { editor.eraseView.width > 0 }
        val view = editor.eraseView
        // Scales picture coordinates to the view: on a 400x300 view at left 0, (11.5, 14.5)
        // becomes (115, 145).
        val viewX = view.left + x * view.width / 40
        val viewY = view.top + y * view.height / 30
        val time = SystemClock.uptimeMillis()
        // DOWN, then MOVE one pixel to the right, then UP there, so the brush leaves a stroke of
        // nonzero length.
        for ((action, dx) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
            editor.dispatchTouchEvent(MotionEvent.obtain(time, time, action, viewX + dx, viewY, 0))
        }
        activity.binding.ivPreview.performClick()
    }

    private fun signIn(): String {
        val repository = DependencyInjector.component().userRepositoryProvider.get()
        runBlocking {
            // The code the server issues to sendSmsCode is read back and used at once for
            // smsLogin; token!! fails the test if the login did not succeed.
            repository.sendSmsCode("13800000000")
            repository.smsLogin("13800000000", server.accounts.smsCode("13800000000"))
        }
        return session.token!!
    }

    @Test
    fun erasesThePaintedSpotFromTheSurroundingImageAndSavesTheResultAfterLogin() {
        val activity = startOnPicture()
        eraseAt(activity, 11.5f, 14.5f)
        val editor = activity.binding.imageEraseEditor
        // The erase result arrives from the server asynchronously, so the wait ends once the first
        // step has an image.
        idleUntil { editor.steps[0].image != null }

        val result = BitmapFactory.decodeFile(editor.steps[0].image!!.path())
        assertEquals(40, result.width)
        for (y in 13..16) for (x in 10..13) assertEquals(Color.RED, result.getPixel(x, y))
        // The sample points lie on both sides of x = 20, so (19, 2) must stay red and (20, 14)
        // must stay blue, showing that only the spot changed.
        for ((x, y) in listOf(0 to 0, 5 to 25, 19 to 2, 20 to 14, 39 to 29)) assertEquals(if (x < 20) Color.RED else Color.BLUE, result.getPixel(x, y))
        assertEquals(android.view.View.VISIBLE, activity.binding.tvIeSave.visibility)
        assertEquals(android.view.View.GONE, activity.binding.ivPreview.visibility)

        // undo shows the picture again, redo the result
        activity.binding.ivPrevStep.performClick()
        // Step index 0 shows the original picture and 1 the result, and the save button is visible
        // only on the result.
        assertEquals(0, editor.curStepIndex)
        assertEquals(android.view.View.GONE, activity.binding.tvIeSave.visibility)
        activity.binding.ivNextStep.performClick()
        assertEquals(1, editor.curStepIndex)

        // leaving unsaved asks first
        activity.onBackPressedDispatcher.onBackPressed()
        val leave = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(activity.isFinishing)
        leave.dismiss()

        // saving needs a login: the hint leads to the login screen
        activity.binding.tvIeSave.performClick()
        // The login hint is a dialog with its own layout, read through tvMessage and tvConfirm;
        // confirming starts the login screen.
        val hint = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.ie_login_hint), hint.findViewById<TextView>(R.id.tvMessage).text)
        hint.findViewById<TextView>(R.id.tvConfirm).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        signIn()
        activity.binding.tvIeSave.performClick()
        // Robolectric's media store numbers the inserted images from 1
        val saved = app.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1))!!.use { it.readBytes() }
        // The saved bytes must match the result file exactly, so the save copies the file
        // unchanged.
        assertArrayEquals(File(editor.steps[0].image!!.path()).readBytes(), saved)
        assertTrue(activity.isSaved)
        // Once isSaved is set, going back finishes the screen without a dialog.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anExpiredSessionShowsTheTokenExpiredDialogThatSignsOutAndOpensLogin() {
        // The server does not know this token, so the erase request fails and the expired-token
        // dialog appears.
        session.user = UserInfo(token = "expired")
        val activity = startOnPicture()
        eraseAt(activity, 11.5f, 14.5f)
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog cannot be cancelled, and no result image was stored for the failed request.
        assertFalse(shadowOf(dialog).isCancelable)
        assertNull(activity.binding.imageEraseEditor.steps[0].image)
        // Its positive button must clear the user and start the login screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        assertNull(session.user)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
