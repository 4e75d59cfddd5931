/*
 * Runs a small local HTTP server that lets web pages from a fixed set of HTTPS origins read the
 * build version and ask the app to install a specific application build. Every request first
 * passes a fixed-window rate limiter shared by all callers. serve then handles OPTIONS preflights,
 * GET /version and GET /install/<type>/<build>. An install request is checked against local
 * installing and installed items and then the remote feed, and success opens a UI prompt rather
 * than installing directly.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import java.io.Closeable
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class Webserver(
  private val localApplications: LocalApplications,
  private val remoteApplications: RemoteApplicationsAccess,
  private val applicationManager: ApplicationManager,
  private val uiGlobalState: UIGlobalState,
  port: Int = 52829,
  private val clock: Clock = Clock.System,
) : NanoHTTPD(port), Closeable {
  /**
   * Start of the current window; DISTANT_PAST makes the very first request open a new one.
   */
  private var rateLimitPeriodStart: Instant = Instant.DISTANT_PAST
  /**
   * Counts every request in the window, including rejected ones.
   */
  private var requestsInPeriod: Int = 0
  private val gracePeriod: Duration = 5.toDuration(DurationUnit.SECONDS)
  private val requestsLimit: Int = 3

  init {
    try {
      // Listening begins during construction; false keeps NanoHTTPD's threads non-daemon.
      start(SOCKET_READ_TIMEOUT, false)
    }
    catch (t: Throwable) {
      // A start failure is only logged, so the object still exists but serves nothing.
      Logger.error("Failed to create built-in webserver: ${t.message}")
    }
  }

  override fun serve(session: IHTTPSession): Response {
    // Rate limiting
    val now = clock.now()
    // The window is fixed, not sliding: requests at 0, 1, 2 and 3 s count 1 to 4, so the fourth
    // gets 429. A request at exactly 5 s fails the strict comparison and starts a new window with
    // count 1.
    if ((rateLimitPeriodStart + gracePeriod) > now) {
      requestsInPeriod++
      if (requestsInPeriod > requestsLimit) {
        Logger.error("Got $requestsInPeriod requests in the last $gracePeriod, only $requestsLimit are allowed")
        return newFixedLengthResponse(Response.Status.TOO_MANY_REQUESTS, "text/plain", "Too many requests")
      }
    }
    else {
      rateLimitPeriodStart = now
      requestsInPeriod = 1
    }

    Logger.debug("Serving ${session.method.name} ${session.uri}")

    // CORS preflight requests are answered only for trusted origins
    if (session.method == Method.OPTIONS) {
      val origin = session.headers["origin"]
      if (!isValidOrigin(origin)) {
        return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden")
      }
      // The 204 reply has no body; the allow headers are added only through addCORS.
      return newFixedLengthResponse(Response.Status.NO_CONTENT, "", "").addCORS(origin)
    }

    // Fixed response for GET /version
    if (session.method == Method.GET && session.uri == "/version") {
      // Any caller receives this body, but only an accepted origin gets the CORS headers that let
      // a browser page read it.
      return newFixedLengthResponse(Response.Status.OK, "application/json", """{"build":"${Build.version}"}""")
        .addCORS(session.headers["origin"])
    }

    val path = session.uri?.split('/')

    // "/install/IIU/123" splits into ["", "install", "IIU", "123"], so size 4 is needed. A
    // trailing slash gives size 5 and ends in 404.
    if (session.method == Method.GET && path != null && path.size == 4 && path[0] == "" && path[1] == "install") {
      if (!isValidOrigin(session.headers["origin"])) {
        Logger.warn("Rejected install request from origin: ${session.headers["origin"]}")
        return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden")
      }

      val applicationType = path[2]
      val buildNumber = path[3]

      runBlocking {
        // This blocks the server thread until local detection finishes, so the installing and
        // installed checks below see a complete list.
        localApplications.awaitInitialDetection()
      }

      val installing =
        localApplications.localInstallingItems.any {
          it.feedItem.applicationType == applicationType && it.feedItem.build == buildNumber
        }

      if (installing) {
        Logger.info("Requested application and build is already installing: $applicationType $buildNumber")
        return newFixedLengthResponse(Response.Status.CONFLICT, "text/plain", "Busy")
          .addCORS(session.headers["origin"])
      }

      val installed =
        localApplications.localItems.value.any {
          it.feedItem.applicationType == applicationType && it.feedItem.build == buildNumber
        }

      if (installed) {
        Logger.info("Requested application and build is already installed: $applicationType $buildNumber")
        // An already installed build counts as success, not an error.
        return newFixedLengthResponse("OK")
          .addCORS(session.headers["origin"])
      }

      val feedItem = findFeedItem(applicationType, buildNumber)
      if (feedItem != null) {
        Logger.info("Prompt user to install $feedItem")
        // The prompt is shown only if the UI is still Normal, so a second request cannot replace
        // an open modal.
        return if (uiGlobalState.state.compareAndSet(UIModalState.Normal, UIModalState.FeedjetItem(feedItem))) {
          newFixedLengthResponse("OK")
            .addCORS(session.headers["origin"])
        }
        else {
          Logger.error("UI is not in the normal state: ${uiGlobalState.state.value}")
          newFixedLengthResponse(Response.Status.CONFLICT, "text/plain", "Busy")
            .addCORS(session.headers["origin"])
        }
      }

      // Falls through to the shared 404 response below.
      Logger.warn("Requested application and build not found: $applicationType $buildNumber")
    }

    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found")
      .addCORS(session.headers["origin"])
  }

  // Looks the item up in the remote feed, refreshing the feed once if it is not there yet
  private fun findFeedItem(applicationType: String?, buildNumber: String?): RemoteFeedItem? {
    return runBlocking {
      remoteApplications.remoteFeed.value.items.firstOrNull {
        it.applicationType == applicationType && it.build == buildNumber
      } ?: run {
        // The feed is read again once this call returns; an item still missing yields null.
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.INSTALL_VIA_LINK)
        remoteApplications.remoteFeed.value.items.firstOrNull {
          it.applicationType == applicationType && it.build == buildNumber
        }
      }
    }
  }

  private fun isValidOrigin(origin: String?): Boolean {
    if (origin == null || !origin.startsWith("https://")) {
      return false
    }
    return origin.endsWith(".toolbox.app")
           || origin.endsWith(".jetbrains.com")
           || origin.endsWith(".intellij.net")
           || origin == "https://toolbox.app"
           || origin == "https://jetbrains.com"
  }

  // Permits cross-origin requests only from trusted origins
  private fun Response.addCORS(origin: String?): Response {
    // For other origins the response is returned unchanged, without allow headers.
    if (isValidOrigin(origin)) {
      this.addHeader("Access-Control-Allow-Origin", origin)
      this.addHeader("Access-Control-Allow-Methods", "GET, OPTIONS")
    }
    return this
  }

  /**
   * Stopping the server makes the object usable with Kotlin's use.
   */
  override fun close() = stop()
}
