/*
 * Checks that PlayerManager requests a channel's stream from a loopback HTTP server, with
 * Robolectric running the Android side. The server answers only the files the latest play call
 * stored in served, returns 404 for every other path, and logs each path in asked. play stores
 * those files, hooks the ready and error callbacks, and starts the channel. idleUntil then
 * advances the main looper until the test's condition holds. The tests cover HLS playback, the
 * single .ts fallback and its error report, and pause, play, rebind and release on the shared
 * player.
 */
package com.example.unitv

import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.example.unitv.models.LiveStream
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The test's loopback HttpServer stands in for the IPTV server. */
@RunWith(RobolectricTestRunner::class)
class PlayerManagerTest {
    // A few MPEG audio frames: enough for the player to read the format and get ready.
    private val mp3 = ByteArray(417 * 4).also { for (i in it.indices step 417) byteArrayOf(-1, -5, -112, 0).copyInto(it, i) }
    private val playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:1.0,\nseg.mp3\n#EXT-X-ENDLIST\n".toByteArray()
    /**
     * The server thread reads this for each request; play replaces the whole map rather than
     * changing it.
     */
    private var served = mapOf<String, ByteArray>()
    /**
     * The server thread appends to this while the test thread reads and clears it.
     */
    private val asked = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the OS pick a free port, which the tests read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            asked += ex.requestURI.path
            val body = served[ex.requestURI.path]
            // A length of -1 tells HttpServer that no body follows, as on a 404.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val view = PlayerView(RuntimeEnvironment.getApplication())
    private val manager = PlayerManager(view.context, view)
    private var ready = 0
    private var error: String? = null

    private fun play(vararg files: Pair<String, ByteArray>, id: Int = 7) {
        // Each name becomes a full request path, e.g. "7.m3u8" is served at "/live/u/p/7.m3u8".
        served = files.associate { "/live/u/p/${it.first}" to it.second }
        manager.onPlaybackReady = { ready++ }
        manager.onPlaybackError = { error = it }
        manager.playChannel(LiveStream(id), "u", "p", "http://127.0.0.1:${server.address.port}/player_api.php")
    }

    /** Runs the player's clock on until [done] holds, at most [steps] quarter seconds. */
    private fun idleUntil(steps: Int = 1000, done: () -> Boolean): Boolean {
        for (i in 1..steps) {
            if (done()) return true
            // Idling moves only the looper's fake clock, so the sleep gives the server and loader
            // threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(10)
        }
        // This final check lets a condition that became true on the last step still pass.
        return done()
    }

    @After fun tearDown() {
        manager.release()
        server.stop(0)
    }

    @Test fun playsTheChannelsHlsPlaylist() {
        play("7.m3u8" to playlist, "seg.mp3" to mp3)
        assertTrue(idleUntil { ready > 0 })
        // distinct drops repeated requests, so only the order of first requests is compared.
        assertEquals(listOf("/live/u/p/7.m3u8", "/live/u/p/seg.mp3"), asked.distinct())
        assertEquals("http://127.0.0.1:${server.address.port}/live/u/p/7.m3u8", PlayerManager.currentPlayingUrl)
    }

    @Test fun fallsBackToTsOnceThenReportsTheError() {
        // Only the .ts file is served, so the playlist request gets a 404 and the manager has to
        // fall back.
        play("7.ts" to mp3)
        assertTrue(idleUntil { ready > 0 })
        assertEquals(listOf("/live/u/p/7.m3u8", "/live/u/p/7.ts"), asked.distinct())
        assertTrue(PlayerManager.currentPlayingUrl!!.endsWith("/live/u/p/7.ts"))
        assertNull(error)

        asked.clear()
        play(id = 8) // still loading when channel 7 starts, so it must not take 7's error
        // Nothing is served now, so both the playlist and the .ts request fail.
        play()
        assertTrue(idleUntil { error != null })
        assertEquals("Falha ao reproduzir, Canal em manutencao.", error)
        // Drops channel 8's request so that only channel 7's requests are counted below.
        asked.removeAll { it.endsWith("8.m3u8") }
        // 40 steps are 10 seconds of player clock with no third path, so the fallback is not tried
        // again.
        assertFalse(idleUntil(40) { asked.distinct().size > 2 })
        assertEquals(listOf("/live/u/p/7.m3u8", "/live/u/p/7.ts"), asked.distinct())
    }

    @Test fun pausesPlaysRebindsAndReleases() {
        play("7.m3u8" to playlist, "seg.mp3" to mp3)
        assertTrue(idleUntil { ready > 0 })
        val player = view.player!!
        assertSame(player, PlayerManager.sharedPlayer)
        manager.pause()
        assertFalse(player.playWhenReady)
        manager.play()
        assertTrue(player.playWhenReady)
        manager.reconnectToView()
        assertSame(player, view.player)
        manager.release()
        // After release the player is left idle.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        val next = PlayerView(view.context)
        PlayerManager(view.context, next)
        // The new manager binds the same shared player to the new view.
        assertSame(next.player, PlayerManager.sharedPlayer)
    }
}
