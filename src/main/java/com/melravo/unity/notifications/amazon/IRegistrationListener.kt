/*
 * Callback for ADM registration results relayed by AdmRegistrationHandler: the token or the error
 * text.
 */
package com.melravo.unity.notifications.amazon

interface IRegistrationListener {
    fun onRegistered(token: String)
    fun onRegistrationError(error: String)
}
