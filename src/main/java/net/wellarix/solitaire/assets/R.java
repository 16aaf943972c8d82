package net.wellarix.solitaire.assets;

public final class R {
    private R() {
    }

}
