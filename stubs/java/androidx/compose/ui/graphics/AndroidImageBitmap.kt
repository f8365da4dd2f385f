/*
 * Stand-in for androidx.compose.ui.graphics.asImageBitmap (Android-only part of compose-ui, not in
 * Compose for Desktop): an Android Bitmap as a Compose ImageBitmap. Compose for Desktop draws Skia
 * images, so the bitmap's pixels are copied into one.
 */
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.awt.image.BufferedImage

fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    image.setRGB(0, 0, width, height, pixels, 0, width)
    return image.toComposeImageBitmap()
}
