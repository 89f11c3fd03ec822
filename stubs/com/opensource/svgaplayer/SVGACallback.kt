// Stand-in for the SVGA player library's listeners.
package com.opensource.svgaplayer

interface SVGACallback {
    fun onPause()
    fun onFinished()
    fun onRepeat()
    fun onStep(frame: Int, percentage: Double)
}

interface SVGAClickAreaListener {
    fun onClick(clickKey: String)
}
