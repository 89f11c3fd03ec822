// Stand-in for the uni-app host's page instance (the host program is not rebuilt here).
package io.dcloud.feature.uniapp

import android.content.Context
import android.net.Uri
import java.io.File

class UniSDKInstance(val context: Context, private val root: File) {
    /** The events fired, in order. */
    val events = mutableListOf<Pair<String, Map<String, Any>>>()

    fun rewriteUri(uri: Uri, type: String): Uri =
        if (uri.scheme != null) uri else Uri.parse("file://" + File(root, uri.path.orEmpty()).path)
}
