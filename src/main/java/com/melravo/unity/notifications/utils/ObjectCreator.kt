package com.melravo.unity.notifications.utils

internal object ObjectCreator {
    /**
     * paramTypes must match a public constructor exactly and in order; params are passed in that
     * same order.
     */
    fun <T> createByClassName(
        className: String,
        paramTypes: Array<Class<*>> = arrayOf(),
        params: Array<Any> = arrayOf()
    ): T = Class.forName(className).getConstructor(*paramTypes).newInstance(*params) as T
}
