/*
 * Builds solid-colour drawables and bitmaps from colour strings that may be empty or may lack a
 * leading '#'.
 */
package com.garnelia.player.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object DrawableUtils {
    fun drawableWithColor(color: String): Drawable =
        GradientDrawable().apply {
            setColor(safeColor(color))
        }

    /**
     * Empty input uses the fallback colour, and "ff0000" becomes "#ff0000" before parsing. Text
     * that cannot be parsed yields -1, which as an ARGB int is opaque white.
     */
    private fun safeColor(colorValue: String): Int {
        val fallBackColor = "#303c44"
        var color = when (colorValue.isNotEmpty()) {
            true -> colorValue
            else -> fallBackColor
        }
        if (color[0] != '#') color = "#$color"
        return try {
            Color.parseColor(color)
        } catch (e: Exception) {
            -1
        }
    }

    fun bitmapWithColor(color: String, width: Int, height: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                val myColor = safeColor(color)
                drawColor(myColor)
            }
        }

}
