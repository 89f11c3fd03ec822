// Stand-in for the SVGA player library's view: it draws nothing, but plays its movie's frames on the
// main looper and reports them to its callback.
package com.opensource.svgaplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

open class SVGAImageView(context: Context) : View(context) {
    enum class FillMode { Backward, Forward, Clear }

    var callback: SVGACallback? = null
    var loops = 0
    /**
     * clearsAfterStop, clearsAfterDetached and fillMode are only stored here; the library reads
     * them to decide what the view shows after playback stops or the view is detached.
     */
    var clearsAfterStop = true
    var clearsAfterDetached = true
    var fillMode = FillMode.Forward
    var clickListener: SVGAClickAreaListener? = null
    var videoItem: SVGAVideoEntity? = null
    var dynamicItem: SVGADynamicEntity? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val nextFrame = Runnable { advance() }
    private var playing = false
    private var frame = 0
    private var loop = 0

    fun setOnAnimKeyClickListener(listener: SVGAClickAreaListener) {
        clickListener = listener
    }

    fun setVideoItem(videoItem: SVGAVideoEntity?, dynamicItem: SVGADynamicEntity?) {
        this.videoItem = videoItem
        this.dynamicItem = dynamicItem
    }

    fun startAnimation() = stepToFrame(0, true)

    /** Ends a playback under way, shows the frame and, with andPlay, plays on from it. */
    fun stepToFrame(frame: Int, andPlay: Boolean) {
        stopAnimation()
        show(frame)
        if (andPlay && videoItem != null) {
            playing = true
            loop = 0
            schedule()
        }
    }

    fun stopAnimation() {
        if (!playing) return
        playing = false
        mainHandler.removeCallbacks(nextFrame)
        callback?.onFinished()
    }

    fun clear() {
        stopAnimation()
        setVideoItem(null, null)
    }

    private fun show(frame: Int) {
        this.frame = frame
        videoItem?.let { callback?.onStep(frame, (frame + 1.0) / it.frames) }
    }

    private fun schedule() = mainHandler.postDelayed(nextFrame, 1000L / videoItem!!.fps)

    private fun advance() {
        if (frame + 1 < videoItem!!.frames) {
            show(frame + 1)
        } else if (loops <= 0 || ++loop < loops) {
            callback?.onRepeat()
            show(0)
        } else {
            return stopAnimation()
        }
        schedule()
    }
}
