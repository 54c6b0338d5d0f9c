package com.ralrazo.ui.screens.weblink

import androidx.compose.runtime.staticCompositionLocalOf

/** How this distribution names the device: "This Computer" and, inside a sentence, "this computer". */
data class LinkWording(val thisDevice: String, val thisDeviceInText: String)

/** The wording the link screens use. */
val LocalLinkWording = staticCompositionLocalOf { LinkWording("This Computer", "this computer") }
