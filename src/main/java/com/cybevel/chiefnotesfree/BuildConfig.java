package com.cybevel.chiefnotesfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
