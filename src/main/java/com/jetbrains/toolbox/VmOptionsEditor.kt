package com.jetbrains.toolbox

import java.io.File

/**
 * The options of a .vmoptions file, one per line in file order. An option applied or set over
 * another of the same kind (the same -D property, -Xmx, -XX flag, ...) takes its place.
 */
class VmOptionsEditor private constructor(lines: List<String>) {
    /**
     * Lines are trimmed and blank ones dropped, so save never writes them back.
     */
    private val myOptions = lines.map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()

    val options: List<String>
        get() = myOptions.toList()

    var xmx: String?
        get() = myOptions.lastOrNull { it.startsWith(XMX) }?.removePrefix(XMX)
        set(value) = putOption(XMX, value?.let { XMX + it })

    /**
     * -Xmx in megabytes, or null when there is none or it can't be parsed (e.g. "2g" gives 2048).
     */
    val xmxInMegaBytes: Int?
        get() {
            val value = xmx?.trim()?.lowercase() ?: return null
            // e.g. "512m" gives 512, "1048576k" gives 1024; a bare number is bytes, so "1048576"
            // gives 1.
            val number = value.trimEnd('k', 'm', 'g', 't').toLongOrNull() ?: return null
            val bytes = when (value.last()) {
                'k' -> number * 1024
                'm' -> number * 1024 * 1024
                'g' -> number * 1024 * 1024 * 1024
                't' -> number * 1024 * 1024 * 1024 * 1024
                else -> number
            }
            // Rounds down, so "1023k" gives 0.
            return (bytes / (1024 * 1024)).toInt()
        }

    fun getSystemProperty(name: String): String? =
        myOptions.lastOrNull { it.startsWith("-D$name=") }?.substringAfter('=')

    fun setSystemProperty(name: String, value: String) = putOption("-D$name=", "-D$name=$value")

    fun removeSystemProperty(name: String) {
        // Removes both the "-Dname=value" and the bare "-Dname" form.
        myOptions.removeAll { it.startsWith("-D$name=") || it == "-D$name" }
    }

    fun getOptionsByPrefix(prefix: String): List<String> = myOptions.filter { it.startsWith(prefix) }

    fun removeOptionsByPrefix(prefix: String) {
        myOptions.removeAll { it.startsWith(prefix) }
    }

    fun addOption(option: String) = putOption(keyOf(option.trim()), option.trim())

    /**
     * Each option of other replaces the one of the same kind here, or is added at the end.
     */
    fun applyVmOptions(other: VmOptionsEditor) {
        other.myOptions.forEach { addOption(it) }
    }

    fun save(file: File) {
        file.writeText(toString(), OS.systemCharset)
    }

    override fun toString(): String = myOptions.joinToString(separator = "\n", postfix = "\n")

    /**
     * Puts option in place of the first option with this key and drops the others; a null option
     * only drops them.
     */
    private fun putOption(key: String, option: String?) {
        // The index is taken before removal, so the new option lands where the first old one was;
        // the dropped duplicates all come later and never shift it.
        val index = myOptions.indexOfFirst { keyOf(it) == key }
        myOptions.removeAll { keyOf(it) == key }
        if (option == null) return
        if (index < 0) myOptions.add(option) else myOptions.add(index, option)
    }

    companion object {
        private const val XMX = "-Xmx"
        private val sizeOptions = listOf("-Xmx", "-Xms", "-Xss", "-Xmn")

        /**
         * The part of an option that tells which setting it is: "-Dname=" for properties, the
         * flag name for -XX options, the switch for sizes; other options stand for themselves.
         */
        private fun keyOf(option: String): String = when {
            // "-Dname" and "-Dname=x" share the key "-Dname=", so setting a property replaces a
            // bare one.
            option.startsWith("-D") -> option.substringBefore('=') + "="
            // "-XX:+Flag" and "-XX:-Flag" share the key "-XX:Flag", so turning a flag on replaces
            // its off form.
            option.startsWith("-XX:+") || option.startsWith("-XX:-") -> "-XX:" + option.substring(5)
            // "-XX:Name=value" keys on "-XX:Name"; other options such as "-Xmx512m" key on their
            // size switch "-Xmx".
            option.startsWith("-XX:") -> option.substringBefore('=')
            else -> sizeOptions.firstOrNull { option.startsWith(it) } ?: option
        }

        /**
         * A missing file reads as no options.
         */
        fun readVmOptions(file: File): VmOptionsEditor =
            if (file.isFile) fromString(file.readText(OS.systemCharset)) else VmOptionsEditor(emptyList())

        fun fromString(content: String): VmOptionsEditor = VmOptionsEditor(content.lines())

        fun fromList(lines: List<String>): VmOptionsEditor = VmOptionsEditor(lines)
    }
}
