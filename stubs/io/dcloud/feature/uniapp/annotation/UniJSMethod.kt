// Stand-in for the uni-app host's mark of methods a page's script may call.
package io.dcloud.feature.uniapp.annotation

/**
 * Takes no uiThread argument, unlike the host's annotation.
 */
annotation class UniJSMethod
