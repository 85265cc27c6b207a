/*
 * Runs AuthService against a local JDK HttpServer that records each request as method, path and
 * body. It checks that getSmsCode posts a form and that the reply envelope's code, msg and data
 * are read.
 */
package com.bravilin.king.downloader.client.api

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.net.InetSocketAddress

class AuthServiceTest {
    @Test
    fun postsTheFormToTheServerAndReadsTheEnvelope() {
        val requests = mutableListOf<String>()
        // Port 0 lets the system pick a free port; the base URL reads it back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/king/api/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            requests += "${exchange.requestMethod} ${exchange.requestURI.path} $body"
            // A body containing "phone=1", as "phone=13800000000" does, gets a 200 envelope with
            // ttl 60. Any other body, such as one with an empty phone, gets code 400.
            val reply = if (body.contains("phone=1"))
                """{"code":200,"msg":"sent","data":{"ttl":60}}""" else """{"code":400,"msg":"bad phone"}"""
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val auth = Retrofit.Builder()
                .baseUrl("http://127.0.0.1:${server.address.port}/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(AuthService::class.java)

            // blockingFirst() waits for the observable's first item, so the request has been
            // recorded before the asserts run.
            val sent = auth.getSmsCode("13800000000", "login").blockingFirst()
            assertTrue(sent.ok())
            assertEquals(60, sent.data.asJsonObject["ttl"].asInt)
            // The recorded body shows the form-encoded fields, phone then type.
            assertEquals("POST /king/api/getSmsCode phone=13800000000&type=login", requests[0])

            val refused = auth.getSmsCode("", "login").blockingFirst()
            assertFalse(refused.ok())
            assertEquals("bad phone", refused.msg)
        } finally {
            // stop(0) closes the server at once, also when an assertion has failed.
            server.stop(0)
        }
    }
}
