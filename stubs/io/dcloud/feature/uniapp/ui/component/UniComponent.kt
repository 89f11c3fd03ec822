// Stand-in for the uni-app host's component classes (the host program is not rebuilt here).
package io.dcloud.feature.uniapp.ui.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData

annotation class UniComponentProp(val name: String)

open class AbsVContainer<T>

abstract class UniComponent<T : View>(instance: UniSDKInstance, parent: AbsVContainer<*>, data: AbsComponentData<*>) {
    var mUniSDKInstance: UniSDKInstance? = instance
    lateinit var hostView: T
        private set
    var layoutWidth = 0f
    var layoutHeight = 0f
    var isDestoryed = false
        private set

    fun getInstance(): UniSDKInstance = mUniSDKInstance!!

    protected abstract fun initComponentHostView(context: Context): T

    /** The host makes the view. */
    fun createView(): T = initComponentHostView(getInstance().context).also { hostView = it }

    /**
     * Only records the event on the instance; the host's version delivers it to the page's script.
     */
    fun fireEvent(type: String, params: Map<String, Any>) {
        getInstance().events.add(type to params)
    }

    open fun destroy() {
        isDestoryed = true
    }
}
