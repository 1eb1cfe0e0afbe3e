/*
 * Tests the shared DownloadWriterRegistry, which keeps one write session per task id: open binds a
 * task to a file path, write puts bytes at an absolute offset, flush makes them visible on disk,
 * and close, closeAll or commit end the session. Because the registry outlives each test, every
 * session is closed after each test. The last test checks validateMedia against metadata that
 * Robolectric's shadow retriever serves for registered paths.
 */
package com.elvato.app

import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addException
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DownloadWriterRegistryTest {
    @get:Rule val dir = TemporaryFolder()
    /**
     * Expected message whenever a handle has no live session, whether it was closed, never opened
     * or ended by closeAll.
     */
    private val unknown = "Unknown download writer handle"

    /**
     * Without this, a session left open by one test would still answer to its task id in the next.
     */
    @After fun closeSessions() = DownloadWriterRegistry.closeAll()

    /**
     * Yields the thrown exception's message, or null when the block succeeds, so assertions can
     * compare text.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test fun chunksWrittenOutOfOrderFromSeveralThreadsReadBackInOrder() = with(DownloadWriterRegistry) {
        // The "sub" directory does not exist yet, so the test expects open to create missing
        // parent directories.
        val path = File(dir.root, "sub/video.part").path
        val handle = open("t", path)
        // Each byte is its index truncated to a byte, so a chunk landing at a wrong offset would
        // change the content.
        val data = ByteArray(40_000) { it.toByte() }
        (3 downTo 0).map { i ->
            thread { write(handle, i * 10_000L, data.copyOfRange(i * 10_000, (i + 1) * 10_000)) }
        }.forEach { it.join() }
        // Flushing before reading ensures the test sees every byte the threads wrote.
        flush(handle)
        assertArrayEquals(data, File(path).readBytes())
    }

    @Test fun openKeepsExistingBytesAndReusesTheSessionOfTheSamePath() = with(DownloadWriterRegistry) {
        val file = dir.newFile("resume.part").apply { writeText("abcdef") }
        // Writing "XY" at offset 2 over "abcdef" gives "abXYef", which holds only if open neither
        // truncates nor appends.
        write(open("t", file.path), 2, "XY".toByteArray())
        close("t", force = true)
        assertEquals("abXYef", file.readText())

        open("t", file.path)
        file.delete()
        // A reused session still holds the deleted file; reopening would create it anew.
        open("t", file.path)
        assertFalse(file.exists())
    }

    @Test fun openWithAnotherPathMovesTheTaskToTheNewFile() = with(DownloadWriterRegistry) {
        val first = File(dir.root, "a.part")
        val second = File(dir.root, "b.part")
        // The second open of "t" with another path must leave "one" in the first file and send
        // later writes to the second.
        write(open("t", first.path), 0, "one".toByteArray())
        write(open("t", second.path), 0, "two".toByteArray())
        close("t", force = false)
        assertEquals(listOf("one", "two"), listOf(first.readText(), second.readText()))
    }

    @Test fun closedOrUnknownHandlesFail() = with(DownloadWriterRegistry) {
        // Here the value returned by open is passed where close takes a task id, and "a" is later
        // used as the handle.
        close(open("a", File(dir.root, "a").path), force = false)
        open("b", File(dir.root, "b").path)
        assertEquals(unknown, failure { write("a", 0, byteArrayOf(1)) })
        assertEquals(unknown, failure { flush("never-opened") })
        // closeAll must also end b's session, which was never closed on its own.
        closeAll()
        assertEquals(unknown, failure { write("b", 0, byteArrayOf(1)) })
    }

    @Test fun commitReplacesTheDestinationAndNeedsTheTemporaryFile() = with(DownloadWriterRegistry) {
        val source = File(dir.root, "movie.part")
        val destination = dir.newFile("movie.mp4").apply { writeText("old") }
        write(open("t", source.path), 0, "new".toByteArray())
        // Commit must overwrite the existing "old" content and end the task's session, as the
        // flush failure then shows.
        commit("t", source.path, destination.path)
        assertEquals("new", destination.readText())
        assertEquals(unknown, failure { flush("t") })
        // The first commit moved the temporary file away, so a second commit finds no source.
        assertEquals("Temporary download does not exist", failure { commit("t", source.path, destination.path) })
    }

    @Test fun validateMediaNeedsPositiveDurationAndVideoTrack() = with(DownloadWriterRegistry) {
        // Only /v.mp4 has both a duration and a video track, /a.mp3 lacks the track, and /bad.mp4
        // makes the retriever throw, which validateMedia must report as false.
        for (path in listOf("/v.mp4", "/a.mp3", "/bad.mp4")) addMetadata(path, METADATA_KEY_DURATION, "1000")
        for (path in listOf("/v.mp4", "/bad.mp4")) addMetadata(path, METADATA_KEY_HAS_VIDEO, "yes")
        addException(DataSource.toDataSource("/bad.mp4"), IllegalArgumentException())
        assertEquals(listOf(true, false, false), listOf("/v.mp4", "/a.mp3", "/bad.mp4").map { validateMedia(it) })
    }
}
