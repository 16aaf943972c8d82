package com.melravo.unity.notifications.utils

internal object ObjectCreator {
    /**
     * argsTypes must match a public constructor exactly and in order; args are passed in that
     * same order.
     */
    fun <T> createByClassName(
        className: String,
        argsTypes: Array<Class<*>> = arrayOf(),
        args: Array<Any> = arrayOf()
    ): T = Class.forName(className).getConstructor(*argsTypes).newInstance(*args) as T
}
