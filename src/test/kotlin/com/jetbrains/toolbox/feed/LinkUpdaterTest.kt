/*
 * Checks how LinkUpdater rewrites a feed location. With an enterprise config file naming a server
 * and an account signed in to that server, a plain feed URL is sent through the server with the
 * enterprise authenticator. A JBA-authenticated location comes back unchanged, and so does any
 * location when no account is signed in.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.noCertificates
import com.jetbrains.toolbox.signedInAccounts
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class LinkUpdaterTest {
    @Test
    fun `feed URLs go through the enterprise server only with its config and a signed-in account, and never for excluded hosts`() {
        val server = "http://127.0.0.1:8111"
        val configFile = File.createTempFile("enterprise-config", ".json").apply {
            writeText("""{"tbeServerUrl": "$server", "companyName": "Example Org"}""")
            deleteOnExit()
        }
        val config = EnterpriseConfigManagerImpl(noCertificates, configFile)
        val signedIn = LinkUpdater(config, signedInAccounts(server))
        val feed = FeedLocation("https://download.example.test/toolbox/feeds/v1/public-feed.feed.xz.signed?uuid=u1&build=Toolbox-2.0")

        assertEquals(
            FeedLocation("$server/api/toolbox/feeds/download.example.test/toolbox/feeds/v1/public-feed.feed.xz.signed?uuid=u1&build=Toolbox-2.0", Authenticator.enterprise),
            signedIn.updateIfNeeded(feed),
        )
        val secure = FeedLocation("https://secure.feed.toolbox.app/feeds/v1/secure-feed.feed.xz.signed", Authenticator.JBA)
        // The secure feed host with Authenticator.JBA is not rewritten, even though an account is
        // signed in to the configured server.
        assertEquals(secure, signedIn.updateIfNeeded(secure))
        // The config is the same, but signedIn = false leaves the plain feed untouched.
        assertEquals(feed, LinkUpdater(config, signedInAccounts(server, signedIn = false)).updateIfNeeded(feed))
    }
}
