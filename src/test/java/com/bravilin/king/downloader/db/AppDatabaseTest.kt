/*
 * Runs Room on Robolectric's application to check the media task DAO. insert returns the row id,
 * and update and delete change what getAll returns. A database file that is closed and reopened
 * keeps its rows and its expected schema identity hash. Every DAO call goes through io(), on a
 * fresh single-thread executor.
 */
package com.bravilin.king.downloader.db

import androidx.room.Room
import king.DownloadTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Room refuses the main thread, where Robolectric runs the test. */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    @Test
    fun storesUpdatesListsAndDeletesMediaTasks() {
        val db = AppDatabase.Companion.getInstance(app)
        // A second getInstance call returns the very same database object.
        assertSame(db, AppDatabase.Companion.getInstance(app))
        val dao = db.mediaTaskDao()
        val video = DownloadTask(urls = """["https://v.example/a.mp4"]""", fileName = "a.mp4", title = "A",
            headers = """{"Referer":"https://v.example/"}""", source = "share link", mediaType = "video")
        val image = DownloadTask(urls = """["https://v.example/b.jpg"]""", fileName = "b.jpg", title = "B", mediaType = "image")
        // The ids from insert are copied back so that the later update, delete and equality checks
        // match the stored rows.
        video.id = io { dao.insert(video) }
        image.id = io { dao.insert(image) }

        video.status = 10
        video.uri = "content://media/external/video/media/7"
        io { dao.update(video) }
        // getAll is expected to list the image before the video, although the video was inserted
        // first. The video's new status and uri must come back unchanged.
        assertEquals(listOf(image, video), io { dao.getAll() })

        io { dao.delete(image) }
        assertEquals(listOf(video), io { dao.getAll() })
    }

    @Test
    fun reopenedFileKeepsItsRowsAndPassesTheIdentityCheck() {
        // A named file rather than an in-memory database, so building again reads back what the
        // first instance wrote.
        fun open() = Room.databaseBuilder(app, AppDatabase::class.java, "reopen.db").build()
        val task = DownloadTask(urls = """["https://v.example/c.mp3"]""", fileName = "c.mp3", mediaType = "audio")
        val first = open()
        task.id = io { first.mediaTaskDao().insert(task) }
        first.close()

        val second = open()
        assertEquals(listOf(task), io { second.mediaTaskDao().getAll() })
        val hash = io {
            // room_master_table holds the identity hash Room stored for the schema, and the fixed
            // expected value pins that schema.
            second.query("SELECT identity_hash FROM room_master_table", null).use { it.moveToFirst(); it.getString(0) }
        }
        assertEquals("9420d64d7ee4437c10f2ffc553847893", hash)
        second.close()
    }
}
