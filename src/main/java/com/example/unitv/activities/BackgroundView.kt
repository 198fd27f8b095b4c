/*
 * Downloads a background image on a worker thread when the view is constructed, keeping a copy in
 * the cache directory as a conditional-request cache. A 304 reply, another non-200 status or an
 * exception all fall back to the cached file when it exists. A 200 reply is written to a temporary
 * file, renamed over the cache, then decoded and shown.
 */
package com.example.unitv.activities

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class BackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val imageUrl = "https://assets.example/img/bg.jpg"
    private val cacheFileName = "bg_cached.png"

    init {
        loadBackground()
    }

    private fun loadBackground() {
        val file = File(context.cacheDir, cacheFileName)

        Thread {
            try {
                val url = URL(imageUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                if (file.exists()) {
                    // The cached file's modification time is when it was last saved, so the server
                    // compares against that moment.
                    connection.ifModifiedSince = file.lastModified()
                }

                connection.connect()

                // A 304 is acted on only while the cached file still exists to display.
                if (connection.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED && file.exists()) {
                    applyBackground(file)
                    return@Thread
                }

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // Only a whole download replaces the cache, and the streams close on errors too.
                    val part = File(file.path + ".part")
                    connection.inputStream.use { input ->
                        FileOutputStream(part).use { output -> input.copyTo(output) }
                    }
                    part.renameTo(file)
                    applyBackground(file)
                } else {
                    if (file.exists()) applyBackground(file)
                }

            } catch (e: Exception) {
                Log.e("BackgroundView", "Erro ao carregar imagem de fundo", e)
                if (file.exists()) applyBackground(file)
            }
        }.start()
    }

    private fun applyBackground(file: File) {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        val drawable = BitmapDrawable(resources, bitmap)
        // Decoding runs on the worker thread, and only the background assignment is posted to the
        // UI thread.
        post {
            background = drawable
        }
    }
}
