/*
 * Keeps one open random-access file per task id in a concurrent map, so a download can be written
 * in chunks at arbitrary offsets and then finalized. open creates or reuses a session and returns
 * the task id as the handle. write, flush and close look the session up by that handle. commit
 * syncs and closes the session, then renames the temporary file onto the destination.
 * validateMedia separately checks that a finished file reports a positive duration and a video
 * track.
 */
package com.elvato.app

import android.media.MediaMetadataRetriever
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

internal object DownloadWriterRegistry {
    private val sessions = ConcurrentHashMap<String, Session>()

    /**
     * A session is reused only when it targets the same path and its channel is still open.
     * Otherwise the old session is synced and closed before the new file opens, so a task id never
     * holds two files.
     */
    fun open(taskId: String, path: String): String {
        val existing = sessions[taskId]
        if (existing != null) {
            if (existing.path == path && existing.channel.isOpen) return taskId
            close(taskId, force = true)
        }

        File(path).parentFile?.mkdirs()
        // Mode "rw" creates a missing file and leaves existing bytes in place, so reopening a path
        // keeps previously written data.
        val file = RandomAccessFile(path, "rw")
        val channel = file.channel
        sessions[taskId] = Session(path, file, channel)
        return taskId
    }

    // Positional writes may run in parallel under the read lock; flush and close take the write lock.
    fun write(handle: String, offset: Long, bytes: ByteArray): Int {
        val session = requireSession(handle)
        session.lock.read {
            val buffer = ByteBuffer.wrap(bytes)
            var position = offset
            // A positional write may write fewer bytes than remain, so the loop advances the
            // position each pass. For example, 8192 bytes at offset 1000 written as 5000 then 3192
            // ends at 9192.
            while (buffer.hasRemaining()) {
                val written = session.channel.write(buffer, position)
                // A write that makes no progress would loop forever, so it fails with
                // IllegalStateException instead.
                check(written > 0) { "FileChannel made no write progress" }
                position += written
            }
        }
        return bytes.size
    }

    fun flush(handle: String) {
        val session = requireSession(handle)
        session.lock.write {
            session.channel.force(true)
        }
    }

    fun close(handle: String, force: Boolean) {
        // The session is removed from the map first, so later calls with this handle fail as
        // unknown. An unknown handle returns silently, which makes a repeated close harmless.
        val session = sessions.remove(handle) ?: return
        // Taking the write lock waits until in-flight writes holding the read lock have finished
        // before the channel closes.
        session.lock.write {
            if (force && session.channel.isOpen) session.channel.force(true)
            session.channel.close()
            session.file.close()
        }
    }

    fun commit(handle: String, sourcePath: String, destinationPath: String) {
        // Closing with force first syncs all bytes to disk before the rename makes the file
        // visible at its final path.
        close(handle, force = true)
        val source = File(sourcePath)
        val destination = File(destinationPath)
        require(source.exists()) { "Temporary download does not exist" }
        // Any existing destination is deleted first. A failed delete or rename throws
        // IllegalStateException and leaves the temporary file in place.
        if (destination.exists() && !destination.delete()) {
            error("Could not remove existing destination")
        }
        if (!source.renameTo(destination)) {
            error("Could not atomically install completed download")
        }
    }

    fun closeAll() {
        // The keys are copied first because each close removes its entry from the map.
        sessions.keys.toList().forEach { close(it, force = true) }
    }

    fun validateMedia(path: String): Boolean {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val duration = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION,
            )?.toLongOrNull() ?: 0L
            val hasVideo = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO,
            ) == "yes"
            // A missing or unparseable duration becomes 0, which makes the file invalid.
            // Audio-only files fail the video check.
            duration > 0L && hasVideo
        } catch (_: Throwable) {
            false
        } finally {
            retriever.release()
        }
    }

    private fun requireSession(handle: String): Session =
        sessions[handle] ?: error("Unknown download writer handle")

    private data class Session(
        val path: String,
        val file: RandomAccessFile,
        val channel: FileChannel,
        val lock: ReentrantReadWriteLock = ReentrantReadWriteLock(),
    )
}
