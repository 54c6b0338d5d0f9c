package com.ralrazo.update

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ralrazo.sharing.relay.sharingHttpClient
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** This build's version and the check against the update feed. */
class AppUpdater(
    val current: String = System.getProperty("calendite.version")?.takeIf { it.isNotBlank() } ?: "development build",
    val platformName: String = "${System.getProperty("os.name")} ${System.getProperty("os.version")}",
    /** No model bundle ships with this app. */
    val modelBundleVersion: String? = null,
    private val feedUrl: String? = System.getProperty("calendite.updates")?.takeIf { it.isNotBlank() },
) {
    /** Asks the feed for the latest version; says what it found. */
    suspend fun check(): String {
        val url = feedUrl ?: return "No update feed is set."
        return withContext(Dispatchers.IO) {
            runCatching {
                val response = sharingHttpClient().send(
                    HttpRequest.newBuilder(URI(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofString(),
                )
                val latest = response.body().trim()
                when {
                    response.statusCode() != 200 || latest.isEmpty() -> "The update feed gave no version."
                    latest == current -> "Calendite is up to date ($current)."
                    else -> "Calendite $latest is available (this is $current)."
                }
            }.getOrElse { "Could not check for updates: ${it.message}" }
        }
    }
}

/** The updater, kept across recompositions. */
@Composable
fun rememberAppUpdater(): AppUpdater = remember { AppUpdater() }
