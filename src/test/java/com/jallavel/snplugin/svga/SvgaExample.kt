/*
 * Runs SvgaComponent on one movie named by system properties, with no assertions. The movie's
 * folder becomes the page root so a leading-slash file name finds it, and optional properties feed
 * dynamic texts, images, hidden keys and the loop count. The main looper is idled in 100 ms steps
 * until the component fires finish or a failed load, then every fired event and the keys the
 * dynamic entity holds are printed.
 */
package com.jallavel.snplugin.svga

import android.os.Looper
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Does the host's part on the movie named by -Dsvga.source (see README.md). */
@RunWith(RobolectricTestRunner::class)
class SvgaExample {
    @Test
    fun run() {
        val file = File(System.getProperty("svga.source")).absoluteFile
        val instance = UniSDKInstance(RuntimeEnvironment.getApplication(), file.parentFile)
        val component = SvgaComponent(instance, AbsVContainer<Any>(), AbsComponentData<Any>())
        component.createView()
        component.layoutWidth = 300f
        component.layoutHeight = 300f
        System.getProperty("svga.dynamicTexts")?.let(component::setDynamicTexts)
        System.getProperty("svga.dynamicImages")?.let(component::setDynamicImages)
        System.getProperty("svga.hiddenKeys")?.let(component::setHiddenKeys)
        component.setLoopCount(Integer.getInteger("svga.loopCount", 1))
        component.setSource("/" + file.name)
        // At most 600 steps, 60 seconds of looper time, so an endless loop count still ends the
        // run.
        for (step in 0 until 600) {
            if (instance.events.any { it.first == "finish" || it.second["detail"] == mapOf("success" to false) }) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        instance.events.forEach { println("${it.first} ${it.second["detail"]}") }
        component.hostView.dynamicItem?.run { println("texts: ${texts.keys}, images: ${images.keys}, hidden: $hidden") }
    }
}
