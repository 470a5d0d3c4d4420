package com.priralia.libnfp;

public final class R {

    private R() {
    }
}
