/*
 * Tests that IntellijAddressParser builds an IDE's local address only when two things are present.
 * The vmoptions must name a port file holding an acceptable port, and they must also hold a
 * notification token. The port file path is read back from those vmoptions, and the test rewrites
 * the file between calls.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.IntelliJSettings
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class IntellijAddressParserTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the address comes from the port file and token named in the vmoptions, and only a plausible port counts`() {
        val item = fakeIdeItem(dir)
        IntelliJSettings.makeChannelVmOptionsFromItemDefault(item, NoPluginsProxy)
        val vmOptions = IntelliJSettings.getChannelVmOptions(item)
        val portFile = File(vmOptions.getSystemProperty("toolbox.notification.portFile")!!)

        assertNull(IntellijAddressParser.parseIntelliJLocalAddress(item), "no IDE running: no port file")
        // Port 80 gives no address, and neither does non-numeric text.
        portFile.writeText("80")
        assertNull(IntellijAddressParser.parseIntelliJLocalAddress(item))
        portFile.writeText("not a port")
        assertNull(IntellijAddressParser.parseIntelliJLocalAddress(item))
        portFile.writeText("63342\n")
        val address = IntellijAddressParser.parseIntelliJLocalAddress(item)!!
        assertEquals("http://127.0.0.1:63342", address.baseUrl)
        assertEquals(vmOptions.getSystemProperty("toolbox.notification.token"), address.token)

        // Only the token is removed here, and the port file still holds 63342, so the address
        // fails because the token is missing.
        IntelliJSettings.editChannelVmOptions(item) { removeSystemProperty("toolbox.notification.token") }
        assertNull(IntellijAddressParser.parseIntelliJLocalAddress(item), "no token: no address")
    }
}
