/*
 * Checks that ZXTask catches what its block throws and reports it through StartErrorCallback to
 * the ZXCore listener as a named message with a JSON body, while a block that returns normally
 * sends nothing.
 */
package com.zx.sdk.common.utils

import com.zx.core.impl.StartErrorCallback
import com.zx.core.impl.ZXCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZXTaskTest {
    @Test
    fun aFailingTaskIsReportedToTheListener() {
        val messages = mutableListOf<Pair<String, String>>()
        val core = ZXCore { name, json -> messages += name to json }

        ZXTask({ throw IllegalStateException("no device id") }, StartErrorCallback(core)).run()
        ZXTask({ }, StartErrorCallback(core)).run()

        // single() fails unless exactly one message arrived, so the succeeding task must stay
        // silent.
        val (name, json) = messages.single()
        assertEquals("MESSAGE_ON_ZXID_RECEIVED", name)
        // The body carries code 10008 and the exception's message as msg.
        assertEquals(10008 to "no device id", JSONObject(json).let { it.getInt("code") to it.getString("msg") })
    }
}
