package com.ralrazo.about

import java.net.URLEncoder

/** Links the app opens. */
object CalenditeLinks {
    /** A feedback mail carrying the version, platform and model bundle. */
    fun feedbackMailto(version: String, platform: String, modelBundle: String?): String {
        val body = "Version: $version\nPlatform: $platform\nModel bundle: ${modelBundle ?: "none"}\n\n"
        return "mailto:feedback@example.com?subject=${encode("Calendite feedback")}&body=${encode(body)}"
    }

    private fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")
}
