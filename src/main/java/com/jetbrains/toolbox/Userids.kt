/*
 * Supplies two identifiers persisted in Java preferences, creating and storing a new value the
 * first time each one is requested.
 */
package com.jetbrains.toolbox

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import java.util.UUID

fun userIdOnMachine(): String = JavaPreferences.read("", "user_id_on_machine") ?: run {
    val v = UUID.randomUUID().toString()
    JavaPreferences.write("", "user_id_on_machine", v)
    v
}

fun deviceId(): String {
    // A stored device id is reused only if it matches the seven-digit-plus-UUID layout; otherwise
    // a new one is generated and overwrites it.
    return JavaPreferences.read("", "device_id")?.takeIf { it.deviceIdIsValid() } ?: generateDeviceId()
}

private fun String.deviceIdIsValid(): Boolean = """[0-9]{7}[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}""".toRegex().matches(this)

// Device id layout: ddMMyy date, one OS digit, then a random UUID
private fun generateDeviceId(): String {
    val today = LocalDate.now()
    // Falls back to six zeros if the formatted date is not six ASCII digits, so the generated id
    // still passes deviceIdIsValid.
    val date = DateTimeFormatter.ofPattern("ddMMyy", Locale.US)
        .withDecimalStyle(DecimalStyle.STANDARD)
        .format(today)
        .takeIf { str -> str.matches("""[0-9]{6}""".toRegex()) } ?: "000000"

    val value = when {
        OS.isWindows -> 1
        OS.isMac -> 2
        OS.isLinux -> 3
        else -> 0
    }

    val uid = "${date}${value}${UUID.randomUUID()}"
    JavaPreferences.write("", "device_id", uid)
    return uid
}
