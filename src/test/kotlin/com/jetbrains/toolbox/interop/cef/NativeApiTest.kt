package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.InternalModeProtocolHandler
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.StartFixture
import com.jetbrains.toolbox.accounts.SignInHarness.Companion.fake
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.intellij.IntellijAddressParser
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class NativeApiTest {
  @Test
  fun `a jetbrains link goes to its protocol handler, a later start without one shows the window, tokens are hidden in the log line`() = runBlocking {
    StartFixture().use { f ->
      var shown = 0
      val api = NativeApi(false, EnterpriseIntelliJAuthManager(f.localApps, fake(), fake(), fake(), IntellijAddressParser),
        JetBrainsProtocolHandler(listOf(InternalModeProtocolHandler(f.settings, f.notifications))), { shown++ })

      // A first start with no arguments and false does not call the show callback, as shown is
      // still 0 below.
      api.handleCommandLineArguments(arrayOf(), false)
      // Only the toolbox internal link enables internal mode, so exactly one message appears, and
      // --minimize with links leaves the window hidden.
      api.handleCommandLineArguments(arrayOf("--minimize", "jetbrains://fleet/internal/enable", "jetbrains://toolbox/internal/enable"), true)
      withTimeout(10_000) { while (f.messages.isEmpty()) delay(20) }
      assertEquals(true to listOf("Internal mode enabled"), f.settings.settings.value.internal.enabled to f.messages)
      assertEquals(0, shown)
      // A later call with no links and true shows the window once.
      api.handleCommandLineArguments(arrayOf(), true)
      assertEquals(1, shown)

      // Worked example: the code query value and the argument after --enterprise-auth-token become
      // *****, state=s1 is kept, and the arguments are joined with single spaces.
      assertEquals("jetbrains://toolbox/enterprise/auth?code=*****&state=s1 --enterprise-auth-token *****",
        api.blurTokens(arrayOf("jetbrains://toolbox/enterprise/auth?code=c1&state=s1", "--enterprise-auth-token", "t1")))
    }
  }
}
