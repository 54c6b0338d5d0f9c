package com.ralrazo.desktop

import com.ralrazo.sharing.sync.InstallIds
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/**
 * Desktop facts: which OS we are on, what the machine is called, where the data lives, and a
 * stable identity for this installation.
 */
internal object DesktopSystem {

    /**
     * The `calendite.version` system property, or null when it is unset or blank, which marks a
     * developer build.
     */
    val appVersion: String? = System.getProperty("calendite.version")?.takeIf { it.isNotBlank() }

    /** Raw value, computed once. */
    private val osName = System.getProperty("os.name").orEmpty()

    /** Platform checks by OS name prefix. */
    val isMac = osName.startsWith("Mac")
    val isWindows = osName.startsWith("Windows")

    /** A human description of the OS, e.g. "macOS 26.3.1" or "Linux 6.8.0-48-generic". */
    val description: String = run {
        val version = System.getProperty("os.version").orEmpty()
        when {
            isMac -> listOf("macOS", version)
            // Only the name is used here, without os.version.
            isWindows -> listOf(osName)
            else -> listOf(osName, version)
        }.filter { it.isNotBlank() }.joinToString(" ")
    }

    /**
     * The computer's name, for naming ourselves to other devices. On macOS it comes from
     * `scutil --get ComputerName`, on Windows from COMPUTERNAME, elsewhere from HOSTNAME; a generic
     * name is used when none is found. Cached — it doesn't change while we're running.
     */
    val computerName: String by lazy {
        val fromOs = when {
            isMac -> runCatching {
                // The output is read to the end before waitFor, so a full pipe can't stall the
                // child. A nonzero exit gives null and the generic name.
                ProcessBuilder("scutil", "--get", "ComputerName")
                    .redirectErrorStream(true)
                    .start()
                    .let { p -> p.inputStream.bufferedReader().use { it.readText() }.trim().takeIf { p.waitFor() == 0 } }
            }.getOrNull()
            isWindows -> System.getenv("COMPUTERNAME")
            else -> System.getenv("HOSTNAME")
        }

        // Blank output or variables count as missing.
        fromOs?.takeIf { it.isNotBlank() } ?: when {
            isMac -> "Mac"
            isWindows -> "PC"
            else -> "Computer"
        }
    }

    /**
     * Where the data lives: under the OS's own per-user app data folder, with a separate folder
     * for developer builds.
     */
    val dataDirectory = run {
        val home = System.getProperty("user.home")
        val base = when {
            isMac -> File(home, "Library/Application Support")
            isWindows -> System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let { File(it) }
                ?: File(home, "AppData/Local")
            else -> System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }?.let { File(it) }
                ?: File(home, ".local/share")
        }
        // A null appVersion means a developer build, which keeps its data apart from release
        // builds.
        File(base, appVersion?.let { "Calendite" } ?: "Calendite Developer")
    }

    /**
     * A stable identity for this desktop installation: the install prefix followed by a hash of
     * the machine id (or a stored random id), the user name and the prefix.
     */
    val installId: String by lazy {
        val developer = appVersion == null
        val prefix = InstallIds.prefix(developer, System.getProperty("calendite.instance"))
        val machine = machineId() ?: storedRandomId()
        val user = System.getProperty("user.name").orEmpty()
        // The user name and prefix are hashed with the machine id, so two users or two instances
        // on one machine get different ids. The newline separators keep the fields from running
        // together.
        val digest = MessageDigest.getInstance("SHA-256").digest(
            ("calendite/install-id/v1\n" + machine + "\n" + user + "\n" + prefix).encodeToByteArray(),
        )
        // SHA-256 gives 64 hex characters; only the first 32 (16 bytes) are kept, so the id is the
        // prefix plus 32 hex characters.
        prefix + digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    /** The OS's own machine identifier, or null if it can't be read. */
    private fun machineId(): String? = runCatching {
        when {
            isMac -> run("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
                ?.let { Regex("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
            isWindows -> run("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                ?.let { Regex("MachineGuid\\s+REG_SZ\\s+(\\S+)").find(it)?.groupValues?.get(1) }
            else -> listOf("/etc/machine-id", "/var/lib/dbus/machine-id")
                .firstNotNullOfOrNull { path -> File(path).takeIf(File::canRead)?.readText()?.trim() }
        }
    }.getOrNull()?.takeIf(String::isNotBlank)

    /** Runs a command and returns its combined output, or null if it exited with an error. */
    private fun run(vararg command: String): String? = ProcessBuilder(*command)
        .redirectErrorStream(true)
        .start()
        .let { p -> p.inputStream.bufferedReader().use { it.readText() }.takeIf { p.waitFor() == 0 } }

    /** A random id kept in the data directory, created and saved on first use. */
    private fun storedRandomId(): String {
        val file = File(dataDirectory, "install-id")
        // A stored id is accepted only at exactly 32 characters, the length of a dashless UUID.
        // Anything else is replaced.
        return runCatching { file.readText().trim() }.getOrNull()
            ?.takeIf { it.length == 32 }
            ?: UUID.randomUUID().toString().replace("-", "").also { id ->
                runCatching {
                    // Write failures are swallowed. The new id then lasts only for this process,
                    // so the next run creates another.
                    dataDirectory.mkdirs()
                    file.writeText(id)
                }
            }
    }
}
