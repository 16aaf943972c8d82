package com.melravo.unity.appboy;

public final class R {
    private R() {}
}
