package com.example.unitv

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.example.unitv.models.LiveStream

class PlayerManager(private val context: Context, private val playerView: PlayerView) {

    private var player: ExoPlayer? = null

    var onPlaybackReady: (() -> Unit)? = null
    var onPlaybackError: ((String) -> Unit)? = null

    init {
        val p = ExoPlayer.Builder(context).build()
        playerView.player = p
        player = p

        sharedPlayer = p
    }

    private var isFallbackAttempted = false
    private var streamListener: Player.Listener? = null

    fun playChannel(canal: LiveStream, user: String, pass: String, baseUrl: String) {
        // 1. Garante que o player esteja vinculado à view
        player?.let { playerView.player = it }

        // Stopping here halts the previous channel, and resetting the flag gives each channel one
        // fallback.
        player?.stop()
        isFallbackAttempted = false

        // 2. Gera as duas opções de URL (HLS tem prioridade, TS como alternativa)
        val uri = Uri.parse(baseUrl)
        // With no scheme this falls back to http, and with no authority the host is empty.
        val scheme = uri.scheme ?: "http"
        val host = uri.authority ?: ""

        val primaryUrl = "$scheme://$host/live/$user/$pass/${canal.streamId}.m3u8"
        val fallbackUrl = "$scheme://$host/live/$user/$pass/${canal.streamId}.ts"

        reproduzirStream(primaryUrl, fallbackUrl)
    }

    private fun reproduzirStream(primaryUrl: String, fallbackUrl: String) {
        // This is set before preparing, so after a fallback it holds the .ts URL.
        currentPlayingUrl = primaryUrl
        // This follows http and https redirects in both directions.
        val dataSourceFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        val mediaItem = MediaItem.fromUri(Uri.parse(primaryUrl))

        // The extension picks the source type: .m3u8 goes to HLS, anything else, such as the .ts
        // fallback, goes to progressive.
        val mediaSource = if (primaryUrl.endsWith(".m3u8")) {
            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        } else {
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }

        player?.setMediaSource(mediaSource)
        player?.prepare()
        player?.playWhenReady = true

        // LISTENER COM REMOÇÃO AUTOMÁTICA
        // An earlier channel's listener is removed, so it can't take this stream's error.
        streamListener?.let { player?.removeListener(it) }
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    onPlaybackReady?.invoke()
                    // Each reproduzirStream call adds its own listener, and it removes itself on
                    // ready or error so it fires only once.
                    player?.removeListener(this)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                player?.removeListener(this) // Remove para não tratar o mesmo erro mais de uma vez

                // The retry passes an empty fallback and sets the flag, so a second failure
                // reaches onPlaybackError instead of looping. Only playChannel resets the flag.
                if (!isFallbackAttempted && fallbackUrl.isNotBlank()) {
                    isFallbackAttempted = true
                    reproduzirStream(fallbackUrl, "")
                } else {
                    // Sem alternativa: notifica o erro
                    onPlaybackError?.invoke("Falha ao reproduzir, Canal em manutencao.")
                }
            }
        }.also { streamListener = it })
    }

    fun pause() {
        player?.pause()
    }

    fun play() {
        player?.play()
    }

    fun release() {
        player?.release()
        player = null
    }

    fun reconnectToView() {
        player?.let { p ->
            playerView.let { v ->
                // 1. Desvincula o vídeo da superfície atual
                p.clearVideoSurface()

                // 2. Força a PlayerView a limpar sua referência interna
                v.setPlayer(null)

                // 3. Vincula novamente o player à view
                v.setPlayer(this.player)
            }
        }
    }

    companion object {
        /** Último player criado */
        @JvmField var sharedPlayer: ExoPlayer? = null

        /** URL do stream em reprodução */
        @JvmField var currentPlayingUrl: String? = null
    }
}
