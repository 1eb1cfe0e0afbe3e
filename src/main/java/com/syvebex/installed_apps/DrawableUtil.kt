/*
 * Converts a Drawable to PNG bytes. A drawable that already wraps a bitmap supplies it directly;
 * any other drawable is drawn onto a new ARGB canvas first. Failures are logged and return an
 * empty array instead of throwing.
 */
package com.syvebex.installed_apps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import java.io.ByteArrayOutputStream

class DrawableUtil {
    companion object {
        fun drawableToByteArray(drawable: Drawable): ByteArray {
            return try {
                val bitmap = drawableToBitmap(drawable)
                ByteArrayOutputStream().use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    stream.toByteArray()
                }
            } catch (e: Exception) {
                Log.w("InstalledAppsPlugin", "drawableToByteArray: ${e.message}")
                // Callers can detect a failed conversion by the empty result.
                byteArrayOf()
            }
        }

        private fun drawableToBitmap(drawable: Drawable): Bitmap {
            // A BitmapDrawable with a bitmap skips rendering entirely.
            if (drawable is BitmapDrawable && drawable.bitmap != null) {
                return drawable.bitmap
            }
            // Drawables without an intrinsic size are rendered onto a 1x1 bitmap.
            val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
            val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The bounds match the canvas, so the drawable fills the whole bitmap. A drawable with
            // a 48x48 intrinsic size produces a 48x48 image.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
