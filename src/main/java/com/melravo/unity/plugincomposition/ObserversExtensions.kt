/*
 * Runs an action on each list element, printing and skipping exceptions so later elements still
 * run.
 */
package com.melravo.unity.plugincomposition

object ObserversExtensions {
    inline fun <T> List<T>.forEachCatch(action: (T) -> Unit) {
        for (elem in this) {
            try {
                action(elem)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
