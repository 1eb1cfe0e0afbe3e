/*
 * Checks that DrawableUtil.drawableToByteArray turns drawables into PNG bytes, by decoding its
 * output and inspecting size and pixels. Native graphics mode makes drawing and PNG encoding
 * produce real pixels. One test covers drawn drawables, including one with no intrinsic size. The
 * other covers a BitmapDrawable, before and after its bitmap is recycled.
 */
package com.syvebex.installed_apps

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawableUtilTest {
    /**
     * Decoding the PNG output back into a bitmap lets each test compare dimensions and individual
     * pixels.
     */
    private fun decode(bytes: ByteArray): Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    @Test
    fun drawnDrawableBecomesPngOfItsSizeFilledWithItsColour() {
        val shape = ShapeDrawable(RectShape()).apply {
            intrinsicWidth = 3
            intrinsicHeight = 2
            paint.color = Color.RED
        }
        val png = decode(DrawableUtil.drawableToByteArray(shape))
        assertEquals(listOf(3, 2), listOf(png.width, png.height))
        // The far corner at (2, 1) is checked to show that the whole 3x2 area is filled, not just
        // the origin.
        assertEquals(Color.RED, png.getPixel(2, 1))

        // A ColorDrawable reports no intrinsic size, and the expected result is a single pixel of
        // its colour.
        val sizeless = decode(DrawableUtil.drawableToByteArray(ColorDrawable(Color.BLUE)))
        assertEquals(listOf(1, 1, Color.BLUE), listOf(sizeless.width, sizeless.height, sizeless.getPixel(0, 0)))
    }

    @Test
    fun bitmapDrawableGivesItsOwnPixelsAndEmptyOnceRecycled() {
        val bitmap = Bitmap.createBitmap(4, 5, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.GREEN)
            // A single yellow pixel in the last corner shows that the output copies the bitmap's
            // pixels instead of just filling it with one colour.
            setPixel(3, 4, Color.YELLOW)
        }
        val drawable = BitmapDrawable(RuntimeEnvironment.getApplication().resources, bitmap)
        val png = decode(DrawableUtil.drawableToByteArray(drawable))
        assertEquals(listOf(4, 5), listOf(png.width, png.height))
        assertEquals(listOf(Color.GREEN, Color.YELLOW), listOf(png.getPixel(0, 0), png.getPixel(3, 4)))

        bitmap.recycle()
        // Once the bitmap is recycled, the conversion is expected to return an empty array instead
        // of throwing.
        assertEquals(0, DrawableUtil.drawableToByteArray(drawable).size)
    }
}
