package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.entry.AppNativeApi
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The running app as the launcher sees it: `jetbrains://` links among the arguments go to the
 * protocol handlers, an IDE's enterprise token request to [enterpriseAuthManager], and a later
 * start with nothing to handle shows the window.
 */
class NativeApi(
    override val integrated: Boolean,
    private val enterpriseAuthManager: EnterpriseIntelliJAuthManager,
    private val protocolHandler: JetBrainsProtocolHandler,
    private val showWindow: () -> Unit,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default,
) : AppNativeApi, CoroutineScope {
    override fun handleCommandLineArguments(args: Array<out String>, secondStart: Boolean) {
        val links = args.filter { it.startsWith("$PROTOCOL://") }
        val enterpriseAuthRequest = CommandLine(args).getEnterpriseAuthRequest()

        links.forEach { link ->
            val uri = try {
                URI(link)
            } catch (e: Exception) {
                // A link that URI rejects is logged with its tokens hidden and skipped, and the
                // remaining links still run.
                Logger.warn("Ignoring malformed link ${blurTokens(arrayOf(link))}: ${e.message}")
                return@forEach
            }
            // Each link gets its own coroutine, so links run with no order among them. A failure
            // is caught and logged here instead of reaching the scope.
            launch {
                try {
                    protocolHandler.handle(uri)
                } catch (t: Throwable) {
                    Logger.error(t, "Failed to handle ${blurTokens(arrayOf(link))}")
                }
            }
        }
        enterpriseAuthRequest?.let { request ->
            launch { enterpriseAuthManager.handleCommand(request) }
        }
        // A first start never shows the window here.
        if (secondStart && links.isEmpty() && enterpriseAuthRequest == null) {
            showWindow()
        }
    }

    override fun blurTokens(args: Array<out String>): String =
        args.mapIndexed { index, arg ->
            if (index > 0 && args[index - 1] in TOKEN_ARGUMENTS) "*****" else arg.replace(TOKEN_PARAMETER, "$1=*****")
        }.joinToString(" ")

    private companion object {
        const val PROTOCOL = "jetbrains"

        val TOKEN_ARGUMENTS = setOf("--enterprise-auth-token", "--enterprise-auth-callback-token")

        /** Query parameters whose values are secrets, e.g. `token=...` or `code=...`. */
        val TOKEN_PARAMETER = Regex("""([?&#](?:[^=&#]*token[^=&#]*|code|password|secret))=[^&#]*""", RegexOption.IGNORE_CASE)
    }
}
