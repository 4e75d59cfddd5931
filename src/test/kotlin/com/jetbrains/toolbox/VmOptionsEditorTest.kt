/*
 * Checks VmOptionsEditor on .vmoptions text: reading, setting and removing -D properties, setting
 * and clearing -Xmx, and merging one option list over another.
 */
package com.jetbrains.toolbox

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class VmOptionsEditorTest {
    @Test
    fun `a property is read, replaced in place and removed`() {
        // The value of path is everything after the first equals sign, x=y. The blank line does
        // not survive into the output.
        val editor = VmOptionsEditor.fromString("-Da=1\n\n-Dpath=x=y\n-Xmx1g\n")
        assertEquals("x=y", editor.getSystemProperty("path"))
        // A prefix of a property name does not match.
        assertNull(editor.getSystemProperty("pat"))
        editor.setSystemProperty("a", "2")
        editor.setSystemProperty("b", "3")
        editor.removeSystemProperty("path")
        // a is replaced where it stood. b is new, so it is appended last. path is gone.
        assertEquals("-Da=2\n-Xmx1g\n-Db=3\n", editor.toString())
    }

    @Test
    fun `the heap size is replaced in place and read in megabytes`() {
        val editor = VmOptionsEditor.fromString("-Xms128m\n-Xmx2g\n-Xss1m\n")
        // 2g is read as 2 × 1024 = 2048 megabytes.
        assertEquals(2048, editor.xmxInMegaBytes)
        editor.xmx = "512M"
        assertEquals(listOf("-Xms128m", "-Xmx512M", "-Xss1m"), editor.options)
        assertEquals(512, editor.xmxInMegaBytes)
        editor.xmx = "lots"
        // A value that is not a size reads as null rather than throwing.
        assertNull(editor.xmxInMegaBytes)
        editor.xmx = null
        assertEquals(listOf("-Xms128m", "-Xss1m"), editor.options)
    }

    @Test
    fun `an option applied over one of the same kind takes its place, others are added`() {
        val editor = VmOptionsEditor.fromList(listOf("-XX:+UseG1GC", "-XX:ReservedCodeCacheSize=240m", "-ea"))
        editor.applyVmOptions(VmOptionsEditor.fromString("-XX:-UseG1GC\n-XX:ReservedCodeCacheSize=512m\n-ea\n-Dx=1"))
        // -XX:-UseG1GC replaces the + form of the same flag, and the cache size is replaced. -ea
        // is not duplicated, and -Dx=1 is appended.
        assertEquals(listOf("-XX:-UseG1GC", "-XX:ReservedCodeCacheSize=512m", "-ea", "-Dx=1"), editor.options)
    }
}
