package com.norvelia.edushi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
