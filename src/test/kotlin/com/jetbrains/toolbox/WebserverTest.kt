/*
 * Drives Webserver over real HTTP on a port it binds itself. The test supplies a hand-moved clock,
 * a remote feed with one item, and the local apps and UI state from StartFixture. The single test
 * walks the install endpoint through each of its checks in turn: the Origin header, the item
 * lookup, the prompt it opens in the UI state, and a limit on how many requests are served within
 * 5 s.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SignInHarness.Companion.fake
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class WebserverTest {
  private val item = jsonx.decodeFromString<RemoteFeedItem>(
    """{"id": "demo-ide", "name": "Demo IDE", "version": "1.0", "build": "DI-101.1",
       "package": {"os": "linux", "type": "zip", "url": "https://example.invalid/demo-ide.tar.gz", "size": 1}}""")
  /**
   * The Clock given to Webserver reads this var, so advancing it moves the server's time.
   */
  private var now = Instant.parse("2026-01-01T00:00:00Z")
  private val http = HttpClient.newHttpClient()

  @Test
  fun `an install link from a trusted https origin opens the prompt, other origins are refused, a busy prompt and a 4th request in 5 s are not served`() {
    StartFixture().use { f ->
      val remote = fake<RemoteApplicationsAccess> { name, _ ->
        if (name == "getRemoteFeed") MutableStateFlow(RemoteFeed(listOf(item), listOf(), listOf(), mapOf())) else null
      }
      // Port 0 binds a free port, which is read back through listeningPort.
      Webserver(f.localApps, remote, fake(), f.uiState, 0, object : Clock { override fun now() = now }).use { server ->
        fun get(path: String, origin: String? = null): HttpResponse<String> = http.send(
          HttpRequest.newBuilder(URI("http://127.0.0.1:${server.listeningPort}$path"))
            .apply { if (origin != null) header("Origin", origin) }.build(), HttpResponse.BodyHandlers.ofString())
        val trusted = "https://www.toolbox.app"
        val install = "/install/demo-ide/DI-101.1"

        val version = get("/version", trusted)
        assertEquals(200 to """{"build":"${Build.version}"}""", version.statusCode() to version.body())
        assertEquals(trusted, version.headers().firstValue("Access-Control-Allow-Origin").orElse(null))
        // A request with no Origin and one with a plain http origin are both refused.
        assertEquals(listOf(403, 403), listOf(get(install).statusCode(), get(install, "http://www.toolbox.app").statusCode()))

        // Ten seconds on, the requests made so far fall outside the 5 s window. The next three are
        // then served or refused on their own merits, and the fourth within the window gets 429.
        now += 10.seconds
        assertEquals(403, get(install, "https://eviltoolbox.app").statusCode())
        // An unknown build gives 404, even from a trusted origin.
        assertEquals(404, get("/install/demo-ide/DI-999", trusted).statusCode())
        assertEquals(200, get(install, trusted).statusCode())
        // The served link placed the item's prompt in the UI state.
        assertIs<UIModalState.FeedjetItem>(f.uiState.state.value).also { assertEquals(item, it.feedItem) }
        assertEquals(429, get(install, trusted).statusCode())

        now += 10.seconds
        // Past the window again, the request is no longer limited. But the prompt opened above is
        // still showing, so the answer is 409.
        assertEquals(409, get(install, trusted).statusCode())
      }
    }
  }
}
