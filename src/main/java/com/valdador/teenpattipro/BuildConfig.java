package com.valdador.teenpattipro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
