// Stand-in for the SVGA player library's dynamic entity: it keeps what it is given, by key.
package com.opensource.svgaplayer

import android.graphics.Bitmap
import android.text.StaticLayout
import android.text.TextPaint

class SVGADynamicEntity {
    val hidden = mutableSetOf<String>()
    val images = mutableMapOf<String, Any>()
    val texts = mutableMapOf<String, Any>()

    fun setHidden(value: Boolean, forKey: String) = if (value) hidden.add(forKey) else hidden.remove(forKey)

    fun setDynamicImage(bitmap: Bitmap, forKey: String) = images.put(forKey, bitmap)

    /**
     * Keeps the URL as given, while the library downloads it into a bitmap.
     */
    fun setDynamicImage(url: String, forKey: String) = images.put(forKey, url)

    fun setDynamicText(text: String, textPaint: TextPaint, forKey: String) = texts.put(forKey, text to textPaint)

    fun setDynamicText(layoutText: StaticLayout, forKey: String) = texts.put(forKey, layoutText)
}
