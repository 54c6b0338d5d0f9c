package com.ralrazo.logger

/**
 * Where trace lines go while log streaming runs. Lines leave the device, so long hex
 * identifiers (lanes, keys) in them are replaced by a short hash first.
 */
object TraceSources {
    @Volatile
    private var sink: ((String) -> Unit)? = null
    private val identifier = Regex("\\b[0-9a-fA-F]{16,}\\b")

    /** Sends trace lines to [emit], with identifiers replaced by the first bytes of their [hash]. */
    fun installAll(hash: (ByteArray) -> ByteArray, emit: (String) -> Unit) {
        sink = { line ->
            emit(identifier.replace(line) { m ->
                "#" + hash(m.value.toByteArray()).take(4).joinToString("") { "%02x".format(it) }
            })
        }
    }

    fun uninstallAll() {
        sink = null
    }

    /** Passes [line] on while streaming runs; otherwise drops it. */
    internal fun trace(line: String) {
        sink?.invoke(line)
    }
}
