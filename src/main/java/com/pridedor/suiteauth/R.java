package com.pridedor.suiteauth;

public final class R {
    private R() {}
}
