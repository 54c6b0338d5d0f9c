package com.ralrazo.desktop

/** Holds the desktop platform, set once at startup. */
object Desktop {
    /**
     * Reading this before startup assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var platform: DesktopPlatform
}
