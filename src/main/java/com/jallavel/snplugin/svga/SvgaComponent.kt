/*
 * Exposes an SVGA animation player as a uni-app component. Property setters store playback options
 * and dynamic-content maps, and setSource decodes a local file or an HTTP(S) URL with the shared
 * parser. When decoding completes, parseCompletion applies the stored hidden keys, images and
 * texts to a new dynamic entity, gives it to the host view with the video, and starts playback if
 * autoPlay is set. The maps are read only at that point, so dynamic properties affect only sources
 * parsed after they were set. Playback methods keep isPlaying, isPause and the last stepped frame
 * in step, so play can resume and pause can hold position.
 */
package com.jallavel.snplugin.svga

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.Html
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGAClickAreaListener
import com.opensource.svgaplayer.SVGADynamicEntity
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniComponent
import io.dcloud.feature.uniapp.ui.component.UniComponentProp
import io.dcloud.feature.uniapp.utils.UniResourceUtils

import java.io.FileInputStream
import java.net.URL

open class SvgaComponent constructor(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) :
    UniComponent<SVGAImageView>(instance, parent, componentData), SVGACallback,
    SVGAClickAreaListener {
    private var isPause = false
    private var isPlaying = false
    /**
     * Last frame reported by onStep. It is reset to 0 when playback finishes, and play and pause
     * use it as the frame to resume from or hold.
     */
    private var mFrame = 0
    private var mAutoPlay = true
    private val dynamicImages: MutableMap<String, String> = mutableMapOf()
    private val dynamicTexts: MutableMap<String, Paint> = mutableMapOf()
    private val hiddenKeys: MutableList<String> = mutableListOf()

    private fun handleImage(dynamicEntity: SVGADynamicEntity, entry: Map.Entry<String, String>) {
        val instance = mUniSDKInstance ?: return
        val src = instance.rewriteUri(Uri.parse(entry.value), "file").toString()
        if (src.startsWith("file://") ) {
            val path = src.substring(7)
            val image: Bitmap = BitmapFactory.decodeFile(path) ?: return
            dynamicEntity.setDynamicImage(image, entry.key)
        } else {
            dynamicEntity.setDynamicImage(entry.value, entry.key)
        }
    }

    private fun handleText(dynamicEntity: SVGADynamicEntity, entry: Map.Entry<String, Paint>) {
        val paint = TextPaint()
        paint.color = UniResourceUtils.getColor(entry.value.color)
        paint.textSize = entry.value.size
        paint.textAlign = entry.value.align
        // 自动识别HTML或纯文本
        val reg = "(^<[^>]+>.*<[^>]+>$|^<[^/>]+(\\/>|>)$)"
        if (Regex(reg).matches(entry.value.text)) {
            // 解析HTML文本
            val text = Html.fromHtml(entry.value.text)
            dynamicEntity.setDynamicText(
                StaticLayout(text, 0, text.length, paint, 0, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false),
                entry.key
            )
        } else {
            // 解析纯文本
            dynamicEntity.setDynamicText(entry.value.text, paint, entry.key)
        }
    }

    private val parseCompletion: SVGAParser.ParseCompletion = object : SVGAParser.ParseCompletion {
        override fun onComplete(videoItem: SVGAVideoEntity) {
            // Parsing is asynchronous, so the component may have been destroyed or detached before
            // this callback runs.
            if (isDestoryed) {
                return
            }
            if (mUniSDKInstance == null) {
                return
            }
            fireEvent("load", newParams(mutableMapOf("success" to true)))
            // Hidden keys are applied first, then images, then texts. Each pass is keyed by the
            // SVGA element key.
            val dynamicEntity = SVGADynamicEntity()
            if (hiddenKeys.isNotEmpty()) {
                hiddenKeys.forEach {
                    dynamicEntity.setHidden(true, it)
                }
            }
            if (dynamicImages.isNotEmpty()) {
                dynamicImages.forEach {
                    handleImage(dynamicEntity, it)
                }
            }
            if (dynamicTexts.isNotEmpty()) {
                dynamicTexts.forEach {
                    handleText(dynamicEntity, it)
                }
            }
            hostView.setVideoItem(videoItem, dynamicEntity)
            if (mAutoPlay) {
                start()
            }
        }

        // Reports the load as failed. setSource also calls this directly when the local file
        // cannot be opened.
        override fun onError() {
            fireEvent("load", newParams(mutableMapOf("success" to false)))
        }
    }

    override fun initComponentHostView(context: Context): SVGAImageView {
        val svgaImageView = SVGAImageView(context)
        svgaImageView.callback = this
        svgaImageView.setOnAnimKeyClickListener(this)
        return svgaImageView
    }

    @UniComponentProp(name = "dynamicImages")
    fun setDynamicImages(images: String) {
        this.dynamicImages.clear()
        val data = JSON.parseObject(images)
        data.forEach {
            this.dynamicImages.put(it.key, it.value.toString())
        }
    }

    @UniComponentProp(name = "dynamicTexts")
    fun setDynamicTexts(texts: String) {
        this.dynamicTexts.clear()
        val data = JSON.parseObject(texts)
        data.forEach {
            // Each value is a JSON object mapped onto Paint. Fields it omits keep their defaults:
            // white, size 0, centered, empty text.
            this.dynamicTexts[it.key] = JSON.parseObject(it.value.toString(), Paint::class.java)
        }
    }

    @UniComponentProp(name = "hiddenKeys")
    fun setHiddenKeys(keys: String?) {
        this.hiddenKeys.clear()
        val data: JSONArray = JSON.parseArray(keys)
        data.forEach {
            this.hiddenKeys.add(it.toString())
        }
    }

    @UniComponentProp(name = "fillMode")
    fun setFillMode(fillMode: String?) {
        // The string must exactly match an SVGAImageView.FillMode constant name; enum valueOf
        // throws for any other name.
        hostView.fillMode = SVGAImageView.FillMode.valueOf(fillMode!!)
    }

    @UniComponentProp(name = "autoPlay")
    fun setAutoPlay(autoPlay: Boolean) {
        this.mAutoPlay = autoPlay
    }

    @UniComponentProp(name = "loopCount")
    fun setLoopCount(loopCount: Int) {
        hostView.loops = loopCount
    }

    @UniComponentProp(name = "clearsAfterStop")
    fun setClearsAfterStop(clearsAfterStop: Boolean) {
        hostView.clearsAfterStop = clearsAfterStop
        // The same flag controls clearing both after stop and after the view is detached.
        hostView.clearsAfterDetached = clearsAfterStop
    }

    @UniComponentProp(name = "source")
    fun setSource(source: String?) {
        if (TextUtils.isEmpty(source)) {
            Log.e(TAG, "source is empty")
            return
        }

        val src = getInstance().rewriteUri(Uri.parse(source), "file").toString()

        val svgaParser = SVGAParser.shareParser()
        // Decoded frames are sized to the component's current layout size, so that size is taken
        // at the moment the source is set.
        svgaParser.setFrameSize(layoutWidth.toInt(), layoutHeight.toInt())

        // Only local files and HTTP(S) URLs are loaded; any other scheme does nothing and fires no
        // event. A "loading" event precedes either decode.
        if (src.startsWith("file://")) {
            fireEvent("load", newParams(mutableMapOf("loading" to true)))
            val path = src.substring(7)
            val inputStream = runCatching { FileInputStream(path) }.getOrNull() ?: return parseCompletion.onError()
            svgaParser.decodeFromInputStream(inputStream, source!!, parseCompletion, true)
        } else if (src.startsWith("http://") || src.startsWith("https://")) {
            fireEvent("load", newParams(mutableMapOf("loading" to true)))
            val url = URL(src)
            svgaParser.decodeFromURL(url, parseCompletion)
        }
    }

    @UniJSMethod
    fun start() {
        this.isPause = false
        this.isPlaying = true
        // Always restarts from frame 0 and plays, unlike play, which resumes.
        hostView.stepToFrame(0, true)
    }

    @UniJSMethod
    fun stop() {
        this.isPause = false
        this.isPlaying = false
        hostView.stopAnimation()
    }

    @UniJSMethod
    fun stepToFrame(frame: Int) {
        this.isPause = false
        this.isPlaying = false
        // Shows the given frame without playing. Both flags are cleared, so a later play resumes
        // from this frame once onStep records it.
        hostView.stepToFrame(frame, false)
    }

    @UniJSMethod
    fun play() {
        if (this.isPlaying) return
        this.isPause = false
        this.isPlaying = true
        // Frame 0 means nothing to resume from, so the animation starts normally. Otherwise, for
        // example at frame 12, playback continues from frame 12.
        if (mFrame == 0) {
            hostView.startAnimation()
        } else {
            hostView.stepToFrame(mFrame, true)
        }
    }

    @UniJSMethod
    fun pause() {
        if (this.isPause) return
        this.isPause = true
        this.isPlaying = false
        // Stops at the recorded frame. A "finish" event with success false tells JS that playback
        // ended without completing.
        hostView.stepToFrame(mFrame, false)
        fireEvent("finish", newParams(mutableMapOf("success" to false)))
    }

    @UniJSMethod
    fun clear() {
        hostView.clear()
    }

    override fun onFinished() {
        // Finishing while paused is ignored, so mFrame is kept for resuming and no successful
        // "finish" is sent.
        if (this.isPause) {
            return
        }
        this.isPlaying = false
        if (!this.isPause) {
            mFrame = 0
        }
        fireEvent("finish", newParams(mutableMapOf("success" to true)))
    }

    override fun onPause() {

    }

    override fun onRepeat() {

    }

    override fun destroy() {
        super.destroy()
        hostView.stopAnimation()
    }

    override fun onStep(frame: Int, percentage: Double) {
        // Keeps the current frame for play, pause and resume.
        mFrame = frame
    }

    override fun onClick(clickKey: String) {
        fireEvent("clickKey", newParams(mutableMapOf("key" to clickKey)))
    }

    private fun newParams(detail: Map<String, Any>): Map<String, Any>{
        // uni-app events carry their payload under "detail", for example {"detail":{"key":"btn"}}
        // for a click.
        return mutableMapOf("detail" to detail)
    }

    companion object {
        private const val TAG = "SvgaComponent"
    }
}
