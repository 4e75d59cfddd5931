/*
 * Exercises PluginsProxy, which serves a local URL for each registered handler and forwards
 * requests to a plugin repository process. It adds the Authorization value from the handler's
 * token supplier. The repository echoes the authorization it saw in X-Authorization-Seen and
 * prints one JSON line per request it receives, which nextLine reads. The last test calls
 * PluginRepositoryHandler.mapUrl directly, with no server running.
 */
package com.jetbrains.toolbox.intellij

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.jupiter.api.io.TempDir

class PluginsProxyTest {
    @TempDir
    lateinit var dir: File

    private val client = OkHttpClient()
    /**
     * The call is synchronous and the Response holds the connection, so every caller closes it
     * with use.
     */
    private fun get(url: String): Response = client.newCall(Request.Builder().url(url).build()).execute()

    @Test
    fun `a request to the local proxy reaches the repository with the account's token and its answer comes back`() {
        File(dir, "org.example.tool-1.0.zip").writeBytes(byteArrayOf(1, 2, 3))
        IdeSideStandIn("repo", "--dir", dir.path, "--token", "Bearer t1").use { repo ->
            val proxy = PluginsProxy()
            try {
                // makeRelativeUrl turns a repository-relative path into the proxy's local URL for
                // this handler.
                val handler = proxy.resisterHandler("IDEA-U-ch-0-241.1", repo.url) { "Bearer t1" }
                get(handler.makeRelativeUrl("plugins.xml")).use {
                    assertEquals(200, it.code)
                    assertEquals("Bearer t1", it.header("X-Authorization-Seen"))
                    // The listing names the zip with a relative url, and fetching that name
                    // through the proxy returns the same three bytes written to the folder.
                    assertContains(it.body!!.string(), """url="org.example.tool-1.0.zip"""")
                }
                get(handler.makeRelativeUrl("org.example.tool-1.0.zip")).use {
                    assertContentEquals(byteArrayOf(1, 2, 3), it.body!!.bytes())
                }
            } finally {
                proxy.close()
            }
        }
    }

    @Test
    fun `a token that can't be had answers 503 and an unknown path 406, and neither reaches the repository`() {
        IdeSideStandIn("repo", "--dir", dir.path).use { repo ->
            val proxy = PluginsProxy()
            try {
                // A supplier that throws gives 503, while a supplier returning null means the
                // request is forwarded with no Authorization header.
                val signedOut = proxy.resisterHandler("signed-out", repo.url) { throw RuntimeException("No active JetBrains account") }
                val open = proxy.resisterHandler("open", repo.url) { null }
                assertEquals(503, get(signedOut.makeRelativeUrl("plugins.xml")).use { it.code })
                // The URL is cut at "/plugins/" and given a different path, so it matches no
                // handler's prefix and is answered with 406.
                assertEquals(406, get(open.makeRelativeUrl("").substringBefore("/plugins/") + "/elsewhere/plugins.xml").use { it.code })
                get(open.makeRelativeUrl("plugins.xml")).use { assertNull(it.header("X-Authorization-Seen")?.ifEmpty { null }) }
                // the first request the repository saw is the last one
                assertEquals("""{"method": "GET", "path": "/plugins.xml", "authorization": null}""", repo.nextLine())
            } finally {
                proxy.close()
            }
        }
    }

    @Test
    fun `a path under the handler's prefix maps to the same path under the repository`() {
        // The prefix is "plugins/abc", and the repository base ends with a slash.
        val handler = PluginRepositoryHandler("item", "http://127.0.0.1:1/repo/", { null }, "plugins/abc")
        // "/plugins/abc//x/y.zip" loses the prefix and the extra slashes, and the rest, x/y.zip,
        // is appended to the base. The bare prefix maps to the base itself, and a different prefix
        // or null maps to null.
        assertEquals("http://127.0.0.1:1/repo/x/y.zip", handler.mapUrl("/plugins/abc//x/y.zip"))
        assertEquals("http://127.0.0.1:1/repo/", handler.mapUrl("/plugins/abc"))
        assertNull(handler.mapUrl("/plugins/other/x"))
        assertNull(handler.mapUrl(null))
    }
}
