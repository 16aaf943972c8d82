package com.melravo.unity.notifications.models

/**
 * The notifications permission state; value is the Int handed to Unity.
 */
enum class PermissionStatus(val value: Int) {
    NOT_REQUESTED(0),
    GRANTED(1),
    DENIED(2),
    RATIONALE(3)
}
