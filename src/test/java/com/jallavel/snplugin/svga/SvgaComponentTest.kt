/*
 * Drives SvgaComponent under Robolectric through the stub page instance and stub player: each test
 * roots a page at a temporary folder holding a.svga, makes the view and sets one loop. Fired
 * events are read back from the instance as "type detail" strings and matched against the
 * constants. Time moves only when the main looper is idled, which runs the parser's posted answers
 * and the view's 100 ms frame ticks, so a finish can be pinned to the exact millisecond.
 */
package com.jallavel.snplugin.svga

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint.Align
import android.os.Looper
import android.text.StaticLayout
import android.text.TextPaint
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAImageView.FillMode
import com.sun.net.httpserver.HttpServer
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import org.junit.Assert.*
import org.junit.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.zip.DeflaterOutputStream

private const val LOADING = "load {loading=true}"
private const val LOADED = "load {success=true}"
private const val FAILED = "load {success=false}"
private const val FINISHED = "finish {success=true}"

@RunWith(RobolectricTestRunner::class)
class SvgaComponentTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** An SVGA 2.x movie of 5 frames at 10 fps: a loop lasts 500 ms. */
    private val movie = ByteArrayOutputStream().also {
        // Compressed with zlib because the stub parser inflates whatever it reads before looking
        // for fps and frame count.
        DeflaterOutputStream(it).use { out -> out.write(byteArrayOf(10, 1, 50, 18, 9, 13, 0, 0, 72, 66, 24, 10, 32, 5)) }
    }.toByteArray()
    private lateinit var instance: UniSDKInstance
    private lateinit var component: SvgaComponent
    private lateinit var view: SVGAImageView

    @Before
    fun setUp() {
        instance = UniSDKInstance(RuntimeEnvironment.getApplication(), tmp.root)
        component = SvgaComponent(instance, AbsVContainer<Any>(), AbsComponentData<Any>())
        view = component.createView()
        // One loop makes every playback end after a single pass, so a finish event can be waited
        // for.
        component.setLoopCount(1)
        // The source "/a.svga" is resolved by the stub instance to this file under the temporary
        // root.
        tmp.newFile("a.svga").writeBytes(movie)
    }

    private fun events() = instance.events.map { "${it.first} ${it.second["detail"]}" }

    /**
     * Runs every main-looper task due within ms; with the default 0 it runs only what is already
     * due, such as a posted parse answer.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun load(source: String = "/a.svga") {
        component.setSource(source)
        idle()
    }

    /** Playback ends exactly [ms] from now, with nothing fired before. */
    private fun assertFinishesIn(ms: Long) {
        val fired = events()
        // Idling one millisecond short and then the last one pins the finish to exactly ms: a
        // fresh start shows frame 0, ticks to frames 1 to 4 at 100 to 400 ms, then ends at 500.
        idle(ms - 1)
        assertEquals(fired, events())
        idle(1)
        assertEquals(fired + FINISHED, events())
    }

    @Test
    fun loadsFromPagePathAndPlaysToFinish() {
        load()
        assertEquals(listOf(LOADING, LOADED), events())
        assertFinishesIn(500)
    }

    @Test
    fun loadsFromUrlFailsOnBadDataAndLogsEmptySource() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.svga") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write(movie) } }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        load("$url/a.svga")
        // No context serves this path, so the server answers 404 and opening the stream fails.
        load("$url/missing.svga")
        server.stop(0)
        load("file://" + tmp.newFile("b.svga").apply { writeText("no movie") }.path)
        load("/none.svga")
        // An empty source fires no event, only the log message checked below.
        load("")
        assertEquals(listOf(LOADING, LOADED, LOADING, FAILED, LOADING, FAILED, LOADING, FAILED), events())
        assertEquals("source is empty", ShadowLog.getLogsForTag("SvgaComponent").single().msg)
    }

    @Test
    fun dynamicPropsFillTheEntityOnLoad() {
        tmp.newFile("b.png").outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8).compress(Bitmap.CompressFormat.PNG, 0, it) }
        component.setDynamicImages("""{"old":"/b.png"}""")
        // The second map replaces the first, so "old" is gone from the entity.
        component.setDynamicImages("""{"file":"/b.png","url":"https://example.test/c.png"}""")
        component.setDynamicTexts("""{"title":{"text":"Hi","color":"#ff0000","size":24,"align":"LEFT"},
            "rich":{"text":"<b>Hi</b>"},"plain":{"text":"Yo"}}""")
        component.setHiddenKeys("""["a","b"]""")
        load()
        val entity = view.dynamicItem!!
        assertEquals(setOf("file", "url"), entity.images.keys)
        assertTrue(entity.images["file"] is Bitmap && entity.images["url"] == "https://example.test/c.png")
        fun text(key: String) = (entity.texts[key] as Pair<*, *>).run { listOf(first) + (second as TextPaint).run { listOf(color, textSize, textAlign) } }
        assertEquals(listOf("Hi", Color.RED, 24f, Align.LEFT), text("title"))
        assertEquals(listOf("Yo", Color.WHITE, 0f, Align.CENTER), text("plain"))
        assertEquals("Hi", (entity.texts["rich"] as StaticLayout).text.toString())
        assertEquals(setOf("a", "b"), entity.hidden)
    }

    @Test
    fun viewPropsAndAutoPlayOff() {
        component.setFillMode("Backward")
        component.setClearsAfterStop(false)
        component.setAutoPlay(false)
        load()
        idle(1000)
        assertEquals(listOf(LOADING, LOADED), events())
        assertEquals(listOf(FillMode.Backward, 1, false, false), view.run { listOf(fillMode, loops, clearsAfterStop, clearsAfterDetached) })
    }

    @Test
    fun pauseHoldsTheFrameAndPlayResumesThere() {
        load()
        idle(200)
        component.play()
        // The repeated pause fires nothing more, because the stub view reports a stop only while
        // it is playing.
        component.pause()
        component.pause()
        idle(1000)
        assertEquals(listOf(LOADING, LOADED, "finish {success=false}"), events())
        component.play()
        // Play resumes at frame 2, shown at 200 ms: ticks to 3 and 4, then the end, 300 ms in all.
        assertFinishesIn(300)
    }

    @Test
    fun stepToFrameOrStopEndsAndPlayGoesOnFromThere() {
        load()
        idle(300)
        component.stepToFrame(3)
        idle(1000)
        component.play()
        // From frame 3 one tick reaches frame 4 and the next ends playback, 200 ms.
        assertFinishesIn(200)
        component.play()
        idle(300)
        component.stop()
        component.play()
        // After stop, play starts over from frame 0, so a full 500 ms pass is needed.
        assertFinishesIn(500)
    }

    @Test
    fun startRestartsAndClearDropsTheMovie() {
        load()
        idle(300)
        component.start()
        // Start goes back to frame 0 from mid-play at 300 ms, so the full 500 ms is needed again.
        assertFinishesIn(500)
        component.clear()
        assertNull(view.videoItem)
    }

    @Test
    fun clickOnKeyFiresClickKey() {
        view.clickListener!!.onClick("btn")
        assertEquals(listOf("clickKey {key=btn}"), events())
    }

    @Test
    fun destroyStopsPlaybackAndLaterParsesFireNothing() {
        load()
        component.setSource("/a.svga")
        // setSource fires LOADING at once, but its parse answer is posted and runs only after
        // destroy, so no second LOADED follows.
        component.destroy()
        idle(1000)
        assertEquals(listOf(LOADING, LOADED, LOADING, FINISHED), events())
    }
}
