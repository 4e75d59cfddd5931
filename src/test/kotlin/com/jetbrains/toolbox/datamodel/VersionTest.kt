/*
 * Checks how Version orders and compares. Numeric parts compare as numbers, and qualifiers rank
 * below numbers in a fixed order. Equality, by contrast, follows the raw string.
 */
package com.jetbrains.toolbox.datamodel

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class VersionTest {
  @Test
  fun `numeric parts compare as numbers and a longer version wins over its prefix`() {
    // 10 is greater than 9 as a number, even though the text "10" sorts before "9".
    assertTrue(Version("2023.10") > Version("2023.9"))
    assertTrue(Version("1.0.1") > Version("1.0"))
    // Text order would put 10.0 before 1.2. By parts, the order is 1.0 < 1.0.1 < 1.2 < 10.0.
    assertEquals(listOf("1.0", "1.0.1", "1.2", "10.0"), listOf("10.0", "1.2", "1.0.1", "1.0").map(::Version).sorted().map { it.toString() })
  }

  @Test
  fun `qualifiers order snapshot before eap before rc before release and below numbers`() {
    assertTrue(Version("1.0-SNAPSHOT") < Version("1.0-EAP"))
    assertTrue(Version("1.0-EAP") < Version("1.0-RC"))
    assertTrue(Version("1.0-RC") < Version("1.0-RELEASE"))
    // RC as a second part ranks below the number 0.
    assertTrue(Version("1.RC") < Version("1.0"))
  }

  @Test
  fun `equality uses the raw string while ordering uses parts`() {
    // Both dot and dash split parts, so these compare as 0, while equals still tells them apart.
    assertEquals(0, Version("1.0").compareTo(Version("1-0")))
    assertNotEquals(Version("1.0"), Version("1-0"))
    // majorVersion is the first part alone.
    assertEquals("2023", Version("2023.1.2").majorVersion())
  }
}
