/*
 * Holds one dynamic text's style and content, with defaults for omitted fields.
 */
package com.jallavel.snplugin.svga

class Paint {
    var color: String = "white"
    var size: Float = 0f
    var align: android.graphics.Paint.Align = android.graphics.Paint.Align.CENTER
    var text: String = ""
}
