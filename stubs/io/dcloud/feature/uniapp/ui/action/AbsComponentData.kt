// Stand-in for the uni-app host's component data.
package io.dcloud.feature.uniapp.ui.action

/**
 * Empty here; the host's version carries the component's attributes and styles.
 */
open class AbsComponentData<T>
