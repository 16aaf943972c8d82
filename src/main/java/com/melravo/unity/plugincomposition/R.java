package com.melravo.unity.plugincomposition;

public final class R {
    private R() {
    }
}
