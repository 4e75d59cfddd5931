/*
 * Checks LocalApplicationsFilter.accept against feed items parsed from JSON with jsonx, so each
 * item goes through the same decoding as feed data. A filter is made from a tool id, a quality, an
 * optional major version and an empty list, and accept returns an AcceptionLevels value. Skips are
 * recorded by build and survive a round trip through ChannelSettings JSON.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import kotlin.test.Test
import kotlin.test.assertEquals

/** Which feed items a channel offers as updates: the rules the update, skip and "stay on major version" jobs rest on. */
class LocalApplicationsFilterTest {
    /**
     * Release and EAP differ by their order values, 10 and 20; a release filter declines an EAP
     * item.
     */
    private val release = ApplicationQuality(name = "Release", order = 10)
    private val eap = ApplicationQuality(name = "EAP", order = 20)
    private val v2 = ApplicationMajorVersion("2", 2)

    /**
     * The defaults describe an item that the demo-tool release filter on major 2 accepts;
     * supersedes, when given, adds one superseded id, and expires stays empty.
     */
    private fun item(id: String = "demo-tool", build: String = "203.5", quality: ApplicationQuality = release,
                     major: Int = 2, expires: String = "", supersedes: String? = null) = jsonx.decodeFromString<RemoteFeedItem>(
        """{"id": "$id", "name": "Demo", "version": "2.3", "build": "$build", "expires": "$expires",
            "quality": {"name": "${quality.name}", "order_value": ${quality.order}}, "major_version": {"name": "$major", "order_value": $major},
            ${supersedes?.let { """"supersedes": [{"id": "$it"}],""" } ?: ""}
            "package": {"os": "linux", "type": "tar.gz", "url": "http://127.0.0.1:1/p.tar.gz", "size": 1}}""")

    @Test
    fun `a channel accepts its own tool within its quality and major version and declines the rest`() {
        val filter = LocalApplicationsFilter("demo-tool", release, v2, emptyList())
        assertEquals(AcceptionLevels.ACCEPTED, filter.accept(item()))
        assertEquals(AcceptionLevels.DECLINED, filter.accept(item(id = "other")))
        // Another id is accepted when it supersedes the filter's tool.
        assertEquals(AcceptionLevels.ACCEPTED, filter.accept(item(id = "new-tool", supersedes = "demo-tool")))
        assertEquals(AcceptionLevels.DECLINED, filter.accept(item(quality = eap)))
        assertEquals(AcceptionLevels.DECLINED, filter.accept(item(major = 3)))
        // An expiry in the past declines the item.
        assertEquals(AcceptionLevels.DECLINED, filter.accept(item(expires = "2000-01-01T00:00:00")))
        // With a null major version any major is accepted, here 3.
        assertEquals(AcceptionLevels.ACCEPTED, LocalApplicationsFilter("demo-tool", eap, null, emptyList()).accept(item(quality = eap, major = 3)))
    }

    @Test
    fun `a skipped build is reported as skipped, and the skip is kept in the channel settings`() {
        val filter = LocalApplicationsFilter("demo-tool", release, null, emptyList())
        // The skip is matched by build: 203.5 is skipped while 203.6 is still offered.
        filter.skipUpdate("203.5")
        assertEquals(AcceptionLevels.SKIPPED, filter.accept(item()))
        assertEquals(AcceptionLevels.ACCEPTED, filter.accept(item(build = "203.6")))
        // Writing the skip into fresh ChannelSettings and reading it back keeps it.
        val reloaded = LocalApplicationsFilter.fromSettingsJSON(filter.updateFilterSettingsJSON(ChannelSettings()))
        assertEquals(AcceptionLevels.SKIPPED, reloaded.accept(item()))
    }
}
