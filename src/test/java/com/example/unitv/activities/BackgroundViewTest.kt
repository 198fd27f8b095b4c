/*
 * Tests how BackgroundView fetches its image through a loopback HttpServer. A URL stream handler
 * factory redirects each https connection to the port stored in a system property, and every test
 * sets that property to its own server's port. The server records the If-Modified-Since header and
 * sends a body only on a 200 reply. show idles the main looper until the view has a background, or
 * until a request has been answered and more than 50 rounds have passed. The tests check a fresh
 * download, a 304 reply that reuses the cached file, and a 500 reply with and without a cache.
 */
package com.example.unitv.activities

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view's fixed https image address is sent to the test's loopback HttpServer, the image server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackgroundViewTest {
    /**
     * These fields are volatile because the server thread and the test thread each write to them.
     */
    @Volatile private var status = 200
    @Volatile private var body = png(3, 2)
    @Volatile private var ifModifiedSince: String? = null
    @Volatile private var requests = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/img/bg.jpg") { ex ->
            ifModifiedSince = ex.requestHeaders.getFirst("If-Modified-Since")
            // A 304 or 500 reply sends no body.
            val sent = if (status == 200) body else null
            ex.sendResponseHeaders(status, sent?.size?.toLong() ?: -1)
            sent?.let { ex.responseBody.write(it) }
            ex.close()
            // The count rises only after the reply is closed, so show waits for a complete answer.
            requests++
        }
        start()
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The tests write this file beforehand to stand for an earlier download.
     */
    private val cached = File(activity.cacheDir, "bg_cached.png")

    init {
        // The factory can be set once a JVM; the port it sends to is read at each connection.
        if (System.getProperty("test.image.port") == null) {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) =
                        URL("http://127.0.0.1:${System.getProperty("test.image.port")}${u.file}").openConnection()
                }
            }
        }
        // A handler installed by an earlier test reads this property, so the connection reaches
        // this test's server.
        System.setProperty("test.image.port", server.address.port.toString())
    }

    @After fun tearDown() = server.stop(0)

    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Shows a new BackgroundView and waits until it has asked the server and had time to apply the answer. */
    private fun show(): BackgroundView {
        val asked = requests
        val view = BackgroundView(activity)
        activity.setContentView(view)
        for (i in 1..500) {
            shadowOf(Looper.getMainLooper()).idle()
            // After a request is answered, the loop runs at least 50 rounds of about 10 ms so the
            // view can apply the reply; a background that is already set ends the wait early.
            if (view.background != null || (requests > asked && i > 50)) break
            Thread.sleep(10)
        }
        return view
    }

    private fun assertShows(view: BackgroundView, width: Int, height: Int) {
        val bitmap = (view.background as BitmapDrawable).bitmap
        // Comparing the sizes as lists puts both dimensions in a single failure message.
        assertEquals(listOf(width, height), listOf(bitmap.width, bitmap.height))
    }

    @Test fun downloadsCachesAndShowsTheImage() {
        val view = show()
        assertTrue(cached.exists())
        assertShows(view, 3, 2)
        // The cache starts empty, so the first request carries no If-Modified-Since header.
        assertNull(ifModifiedSince)
    }

    @Test fun showsTheCachedImageWhenNotModified() {
        cached.writeBytes(png(4, 5))
        status = 304
        val view = show()
        assertNotNull(ifModifiedSince)
        assertShows(view, 4, 5)
    }

    @Test fun showsTheCachedImageOnFailureOrKeepsTheBackground() {
        status = 500
        // There is no cache and the server fails, so no background is set.
        assertNull(show().background)
        cached.writeBytes(png(4, 5))
        // The server still returns 500, but the cached 4 by 5 image is shown.
        assertShows(show(), 4, 5)
    }
}
