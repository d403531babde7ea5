package com.telratro.appname;

public final class R {
    private R() {

    }
}
