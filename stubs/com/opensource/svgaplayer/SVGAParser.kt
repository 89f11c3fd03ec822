// Stand-in for the SVGA player library's parser: it reads an SVGA 2.x movie's fps and frame count
// (zlib data holding a protobuf MovieEntity) and answers, posted, on the main looper.
package com.opensource.svgaplayer

import android.os.Handler
import android.os.Looper
import java.io.InputStream
import java.net.URL
import java.util.zip.InflaterInputStream

class SVGAParser private constructor() {
    interface ParseCompletion {
        fun onComplete(videoItem: SVGAVideoEntity)
        fun onError()
    }

    /** Nothing is drawn here, so nothing is sized. */
    fun setFrameSize(frameWidth: Int, frameHeight: Int) {}

    fun decodeFromInputStream(input: InputStream, cacheKey: String, callback: ParseCompletion?, closeInputStream: Boolean) =
        decode(callback) {
            try {
                InflaterInputStream(input).readBytes()
            } finally {
                if (closeInputStream) input.close()
            }
        }

    fun decodeFromURL(url: URL, callback: ParseCompletion?) =
        decode(callback) { url.openStream().use { InflaterInputStream(it).readBytes() } }

    /**
     * Reads and parses on the calling thread and only posts the answer, while the library does
     * this work on its own worker threads; a 1.x zip movie, which the library also reads, fails
     * here.
     */
    private fun decode(callback: ParseCompletion?, read: () -> ByteArray) {
        val movie = runCatching {
            val params = fields(fields(read())[2] as ByteArray)
            SVGAVideoEntity((params[3] as Long).toInt(), (params[4] as Long).toInt())
        }.getOrNull()?.takeIf { it.fps > 0 && it.frames > 0 }
        Handler(Looper.getMainLooper()).post { if (movie != null) callback?.onComplete(movie) else callback?.onError() }
    }

    /** A protobuf message's fields by number: varints as Long, length-delimited ones as ByteArray. */
    private fun fields(bytes: ByteArray): Map<Int, Any> {
        val fields = HashMap<Int, Any>()
        var i = 0
        fun varint(): Long {
            var value = 0L
            var shift = 0
            do {
                val b = bytes[i++].toInt()
                value = value or ((b and 0x7f).toLong() shl shift)
                shift += 7
            } while (b < 0)
            return value
        }
        while (i < bytes.size) {
            val key = varint().toInt()
            fields[key ushr 3] = when (key and 7) {
                0 -> varint()
                2 -> varint().toInt().let { n -> bytes.copyOfRange(i, i + n).also { i += n } }
                5 -> i.also { i += 4 }
                else -> error("not a protobuf message")
            }
        }
        return fields
    }

    companion object {
        private val shared = SVGAParser()

        fun shareParser() = shared
    }
}
