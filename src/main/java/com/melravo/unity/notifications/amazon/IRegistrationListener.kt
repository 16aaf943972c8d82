package com.melravo.unity.notifications.amazon

interface IRegistrationListener {
    /**
     * Parameters are nullable, though AdmRegistrationHandler always passes non-null strings.
     */
    fun onRegistered(token: String?)
    fun onRegistrationError(error: String?)
}
