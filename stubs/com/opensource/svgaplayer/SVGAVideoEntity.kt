// Stand-in for the SVGA player library's movie: its fps and frame count.
package com.opensource.svgaplayer

/**
 * Holds only fps and frame count, unlike the library's movie with its sprites and images.
 */
class SVGAVideoEntity(val fps: Int, val frames: Int)
