/*
 * Runs one download session by hand on files named by system properties. The source file is
 * written into "<dest>.part" in 64 KiB chunks, last chunk first, then flushed and committed to
 * dest. Next, the icon image is decoded and converted to PNG bytes through DrawableUtil. Finally,
 * validateMedia is checked against any metadata supplied through properties.
 */
package com.elvato.app

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO
import com.syvebex.installed_apps.DrawableUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import java.io.File

/** Runs each job on the user's own files, as the README's example command says; it asserts nothing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
    @Test
    fun run() = with(DownloadWriterRegistry) {
        val dest = System.getProperty("dest")
        val source = File(System.getProperty("source")).readBytes()
        val part = "$dest.part"
        val chunk = 64 * 1024
        // For a 150000-byte source the offsets are 131072, 65536 and 0, and minOf trims the first
        // chunk written to 18928 bytes.
        val offsets = (source.indices step chunk).reversed()
        val handle = open("example", part)
        offsets.forEach { write(handle, it.toLong(), source.copyOfRange(it, minOf(it + chunk, source.size))) }
        flush(handle)
        // The handle returned by open is passed as the task id that commit expects.
        commit(handle, part, dest)
        println("download: ${source.size} bytes in ${offsets.count()} chunks, last first, committed to $dest")

        val image = File(System.getProperty("icon")).readBytes()
        val icon = BitmapFactory.decodeByteArray(image, 0, image.size)
        val png = DrawableUtil.drawableToByteArray(BitmapDrawable(RuntimeEnvironment.getApplication().resources, icon))
        File("$dest.png").writeBytes(png)
        println("icon: ${png.size} bytes written to $dest.png")

        // The shadow retriever reports only the metadata registered here, not anything read from
        // the committed file, so omitting a property leaves that key unset.
        System.getProperty("duration")?.let { addMetadata(dest, METADATA_KEY_DURATION, it) }
        System.getProperty("hasVideo")?.let { addMetadata(dest, METADATA_KEY_HAS_VIDEO, it) }
        println("validateMedia: ${validateMedia(dest)}")
    }
}
