package com.seldedor.android.colony;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
