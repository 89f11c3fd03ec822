// Stand-in for the uni-app host's resource helpers.
package io.dcloud.feature.uniapp.utils

import android.graphics.Color

object UniResourceUtils {
    /**
     * Color.parseColor throws on text it cannot read, such as rgb(...) forms, which the host's
     * helper accepts.
     */
    fun getColor(color: String): Int = Color.parseColor(color)
}
