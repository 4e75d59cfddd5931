package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getTokenOrThrow
import com.jetbrains.toolbox.toOAuthResponse
import java.io.File
import java.net.URI
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir

class SignInTest {
  /**
   * A fresh folder for each test. The harness keeps settings, storage, keychain and accounts.json
   * there, which is how the restart test finds them again.
   */
  @TempDir
  lateinit var dir: File

  // access tokens of 60 s are within the 5 minutes before expiry in which a token is refreshed; logins of an
  // hour are within the 3 days before their end in which an account is refreshed in the background
  private val server = SignInStandIn("--access-ttl", "60", "--refresh-ttl", "3600")

  @AfterTest
  fun stop() = server.close()

  /**
   * Polls every 100 ms and fails with a timeout after 10 s. It is used for files the app writes in
   * the background.
   */
  private suspend fun until(condition: () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(100) }

  @Test
  fun `signing in through the login URL and the callback stores the account and its token, kept over a restart`(): Unit = runBlocking {
    SignInHarness(dir, server.base).use { app ->
      val loginUrl = app.jbaLoginUrl()
      assertTrue(loginUrl.startsWith("${server.base}/oauth2/auth?") && "code_challenge_method=S256" in loginUrl)
      // browse returns the Location header the server redirects to, which is the callback the
      // handler then processes.
      app.protocolHandler.handle(URI(server.browse(loginUrl)))
      val account = withTimeout(10_000) { app.jba.activeAccount.first { it != null }!! }
      assertEquals("a-1001", account.id)
      assertEquals("ann@example.test", account.email)
      assertNotNull(app.keychain.fetchFromKeychain("a-1001", "Toolbox: JetBrains Account"))
      // accounts.json and the settings are written asynchronously, so the test waits for them
      // instead of reading once.
      until { app.accountsFile.exists() && "a-1001" in app.accountsFile.readText() }
      until { "a-1001" in File(dir, ".settings.json").readText() }
    }
    // A second harness over the same folder stands for a restart. The account comes back from
    // disk.
    SignInHarness(dir, server.base).use { app ->
      assertEquals("a-1001", withTimeout(10_000) { app.jba.activeAccount.first { it != null }!! }.id)
      app.fetchJbaConfig()
      // getToken is called inside a download-manager session context.
      assertNotNull(withContext(app.downloadManager.createSession()) { app.jba.getToken("a-1001") })
    }
  }

  @Test
  fun `the copied login URL opens no browser and signs in through its callback`(): Unit = runBlocking {
    SignInHarness(dir, server.base).use { app ->
      app.fetchJbaConfig()
      // true returns the URL to copy without calling openUrl, so the opened channel stays empty.
      val copied = app.jba.initiateLogin(true)
      assertTrue(app.opened.tryReceive().isFailure)
      app.protocolHandler.handle(URI(server.browse(copied)))
      assertEquals("a-1001", withTimeout(10_000) { app.jba.activeAccount.first { it != null }!! }.id)
    }
  }

  @Test
  fun `a token pasted from an IDE completes the login in progress`(): Unit = runBlocking {
    SignInHarness(dir, server.base).use { app ->
      app.fetchJbaConfig()
      // the IDE's token: Base64 of the callback's query as JSON
      val query = URI(server.browse(app.jba.initiateLogin(true))).query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
      val token = """{"code": "${query["code"]}", "state": "${query["state"]}"}"""
      // true means the decoded code and state were taken up by the login in progress.
      assertTrue(app.jba.tryHandleIDEToken(Base64.getEncoder().encodeToString(token.toByteArray())))
      assertEquals("a-1001", withTimeout(10_000) { app.jba.activeAccount.first { it != null }!! }.id)
    }
  }

  @Test
  fun `switching the active account gives its token to the parts that ask for the active one, and another's logout keeps it`(): Unit = runBlocking {
    SignInHarness(dir, server.base).use { app ->
      val ann = app.signIn(server)
      // A second login is started only once authState is back to null.
      until { app.jba.authState.value == null } // the first login has ended
      app.jba.initiateLogin(false)
      // The extra login_hint parameter yields the second account, whose email is awaited below.
      app.protocolHandler.handle(URI(server.browse(app.opened.receive() + "&login_hint=bob.example")))
      val bob = withTimeout(10_000) { app.jba.activeAccount.first { it?.email == "bob@example.test" }!! }
      withContext(app.downloadManager.createSession()) {
        for (account in listOf(ann, bob)) {
          app.jba.switchAccount(account.id)
          assertEquals(account.id, app.jba.activeAccount.value?.id)
          // The token is looked up through the account manager by authenticator, not by id, so it
          // must belong to whichever account is active.
          val header = Authenticator.JBA.getTokenOrThrow(app.accountManager).authorizationHeader
          // The text after the scheme in the header, the access token, must appear in that
          // account's keychain entry.
          assertTrue(header.substringAfter(" ") in app.keychain.fetchFromKeychain(account.id, app.jba.providerName())!!)
        }
      }
      until { bob.id in app.accountsFile.readText() && ann.id in app.accountsFile.readText() }
      // logging out the other account leaves the active one active
      app.jba.logout(ann.id)
      assertEquals(bob.id, app.jba.activeAccount.value?.id)
      // The active account's id is also kept in the settings.
      assertEquals(bob.id, app.settings.settings.value.jba.active)
    }
  }

  @Test
  fun `a token near expiry is refreshed and the rotated refresh token is kept`(): Unit = runBlocking {
    SignInHarness(dir, server.base).use { app ->
      val account = app.signIn(server)
      val stored = app.keychain.fetchFromKeychain(account.id, app.jba.providerName())
      // Access tokens last 60 s, which is within the refresh margin, so this call refreshes the
      // token and the keychain entry changes.
      val first = withContext(app.downloadManager.createSession()) { app.jba.getToken(account.id) }
      assertNotEquals(stored, app.keychain.fetchFromKeychain(account.id, app.jba.providerName()))
      assertTrue(first.accessToken in app.keychain.fetchFromKeychain(account.id, app.jba.providerName())!!)
      // the stand-in takes each refresh token once: a second refresh works only with the stored new one
      val second = withContext(app.downloadManager.createSession()) { app.jba.getToken(account.id) }
      // A different access token shows that a second refresh actually happened.
      assertNotEquals(first.accessToken, second.accessToken)
    }
  }

  @Test
  fun `accounts near the end of their login are refreshed by the background task`(): Unit = runBlocking {
    SignInHarness(dir, server.base).use { app ->
      val account = app.signIn(server)
      val stored = app.keychain.fetchFromKeychain(account.id, app.jba.providerName())
      val done = CompletableDeferred<Unit>()
      // as AccountManagerImpl schedules it, without the 30 s wait
      BackgroundTaskScheduler(app.downloadManager).runAndSchedule(0) { app.jba.refreshIfNeeded(); done.complete(Unit) }
      withTimeout(10_000) { done.await() }
      assertNotEquals(stored, app.keychain.fetchFromKeychain(account.id, app.jba.providerName()))
    }
  }

  @Test
  fun `a callback with another state than the login's is refused and ends the login`(): Unit = runBlocking {
    SignInHarness(dir, server.base).use { app ->
      val callback = server.browse(app.jbaLoginUrl())
      // Only the state is forged. The code is the real one, so the refusal comes from the state
      // check alone.
      app.protocolHandler.handle(URI(callback.replace(Regex("state=[^&]+"), "state=forged")))
      assertTrue(app.jba.accounts.value.isEmpty())
      // authState null shows that the login in progress was ended.
      assertNull(app.jba.authState.value)
    }
  }

  @Test
  fun `a callback's code and state keep their escaped plus, ampersand, equals and percent signs`() {
    // %2B, %26, %3D and %25 decode once, to +, &, = and %. A plus sign is not turned into a space.
    val response = URI("jetbrains://toolbox/login?code=a%2Bb%26c&state=s%3D1%25").toOAuthResponse()
    assertEquals("a+b&c" to "s=1%", response.code to response.state)
  }

  @Test
  fun `a code the server refuses is reported and signs nobody in`(): Unit = runBlocking {
    SignInHarness(dir, server.base).use { app ->
      val state = Regex("state=([^&]+)").find(app.jbaLoginUrl())!!.groupValues[1]
      app.protocolHandler.handle(URI("jetbrains://toolbox/jba/auth?code=not-a-code&state=$state"))
      // The message arrives through the UI events the harness forwards while the window counts as
      // focused.
      assertEquals("The authorization request was rejected, see logs for more details", withTimeout(10_000) { app.messages.receive() })
      assertTrue(app.jba.accounts.value.isEmpty())
      assertNull(app.jba.authState.value)
    }
  }

  @Test
  fun `logout removes the token, says so, and the account then needs a new login`(): Unit = runBlocking {
    SignInHarness(dir, server.base).use { app ->
      val account = app.signIn(server)
      // Collection starts before logout so the event cannot be missed. The 100 ms delay gives the
      // async block time to subscribe.
      val event = async { withTimeout(10_000) { app.accountManager.authEvent.first { it is AuthEvent.LoggedOut } } }
      delay(100)
      app.jba.logout(account.id)
      assertEquals(account.id, event.await().account.id)
      assertNull(app.keychain.fetchFromKeychain(account.id, app.jba.providerName()))
      // With no token left in the keychain, getToken throws LoginRequiredException.
      assertFailsWith<LoginRequiredException> { withContext(app.downloadManager.createSession()) { app.jba.getToken(account.id) } }
      // The account itself is kept, marked expired.
      assertTrue(app.jba.getAccount(account.id)!!.expired)
    }
  }

  @Test
  fun `after logout no account is active, the account is kept, and a new login makes it active again`(): Unit = runBlocking {
    SignInHarness(dir, server.base).use { app ->
      val account = app.signIn(server)
      app.jba.logout(account.id)
      withTimeout(10_000) { app.jba.activeAccount.first { it == null } }
      assertEquals(listOf(account.id), app.jba.accounts.value.map { it.id })
      // Signing in again brings back the same id.
      assertEquals(account.id, app.signIn(server).id)
    }
  }

  @Test
  fun `accounts json keeps each kind of account and skips an entry it cannot read`() {
    val accounts = listOf(
      JetBrainsAccount("a-1", "Ann", "Example", "ann", "ann@example.test", listOf("a@example.test"), null, 100, 200),
      SpaceAccount("Ann", "Example", "ann", "Example Org", null, "https://example.test", 100, null),
    )
    // Written with accountJsonBuilder and read back with jsonx. The round trip checks that the two
    // agree on both account kinds.
    val written = Json(builderAction = accountJsonBuilder).encodeToString(AccountsJson.serializer(), AccountsJson(accounts))
    assertEquals(accounts, jsonx.decodeFromString(AccountsJson.serializer(), written).accounts)
    // Inserts, ahead of the good entries, a space-account entry whose instanceUrl is not a URL.
    // The search text relies on the writer putting a space after the colon.
    val withBroken = written.replaceFirst("\"accounts\": [", "\"accounts\": [{\"type\": \"space-account\", \"instanceUrl\": \"not a url\"},")
    // The broken entry is skipped, and the two good ones still come back in order.
    assertEquals(accounts, jsonx.decodeFromString(AccountsJson.serializer(), withBroken).accounts)
  }
}
