package com.melravo.unity.nativealerts;

public final class R {
    private R() {
    }
}
