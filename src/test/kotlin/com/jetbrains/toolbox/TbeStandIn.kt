package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The enterprise-server stand-in (stubs/servers/tbe.py) on a free port of 127.0.0.1, with its own work folder.
 */
internal class TbeStandIn(vararg options: String) : AutoCloseable {
    /**
     * Created before the process starts, because its path is passed to the script as --work.
     */
    val work: File = Files.createTempDirectory("tbe-stand-in").toFile()
    /**
     * Port 0 lets the script pick a free port. Stderr is inherited so the script's errors show in
     * the test output, while stdout is kept for reading below.
     */
    private val process = ProcessBuilder("python3", "stubs/servers/tbe.py", "--port", "0", "--work", work.path, *options)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val output = process.inputStream.bufferedReader()
    /**
     * A null line means stdout closed before the URL was printed, so construction fails here.
     * Field order matters: these two reads must happen before the thread in init takes over the
     * same reader.
     */
    val baseUrl: String = output.readLine() ?: error("the stand-in did not start")
    /**
     * The second line is the config file's path, and adminAuthorization reads that file straight
     * away.
     */
    val configFile = File(output.readLine())

    /** The Authorization value an admin puts in enterprise-config.json, as the stand-in wrote it there. */
    val adminAuthorization: String =
        jsonx.parseToJsonElement(configFile.readText()).jsonObject["overriddenAuthorization"]!!.jsonPrimitive.content

    /** The requests it answered, one JSON line each (method, path, status, ...). */
    val requests = CopyOnWriteArrayList<String>()

    init {
        // This thread starts only after the two header lines are taken, so requests receives only
        // the later lines. It runs until the stream ends, and the daemon flag keeps it from
        // holding the JVM open. Writes come from this thread while tests read, which is why
        // requests is a copy-on-write list.
        thread(isDaemon = true) { output.forEachLine { requests += it } }
    }

    override fun close() {
        // The process is stopped before its folder is removed.
        process.destroy()
        work.deleteRecursively()
    }
}

/** An instance of interface [T] answering only the named members (getters by their JVM names). */
internal inline fun <reified T> answering(vararg answers: Pair<String, Any?>): T {
    // If two pairs share a name, the last one wins, because toMap keeps the later value.
    val byName = answers.toMap()
    // Any member not named ends in error, so a test notices a call it did not plan for. Getters
    // are matched by JVM name, such as getActiveAccount. A named entry wins even over toString,
    // hashCode or equals. Otherwise those three answer by identity.
    return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, method, args ->
        when (method.name) {
            in byName -> byName[method.name]
            "toString" -> "${T::class.simpleName} for a test"
            "hashCode" -> System.identityHashCode(self)
            "equals" -> self === args?.get(0)
            else -> error("${method.name} is not expected here")
        }
    } as T
}

/**
 * Settings hold only the install location. The SupervisorJob keeps one failing child coroutine
 * from cancelling the others.
 */
internal fun testSettings(installDir: File) = object : SettingsManager {
    override val settings = MutableStateFlow(SelfSettings(install_location = installDir.path))
    override var proxyPassword = ""
    override val coroutineContext = SupervisorJob() + Dispatchers.IO
}

/**
 * Gives no context, and addEnterpriseCertificates does nothing for any machine config, including
 * null.
 */
internal val noCertificates = object : CertificateManager {
    override val certificatesChanged = MutableSharedFlow<Unit>()
    override fun currentContext(): CertificateManagerContext? = null
    override suspend fun addEnterpriseCertificates(machineConfig: TbeMachineConfig?) {}
}

/** Accounts as after the admin-token sign-in to the server at [tbeServerUrl]: one enterprise account, no personal one. */
internal fun signedInAccounts(tbeServerUrl: String, authorization: String = "", signedIn: Boolean = true): AccountManager {
    val account = ToolboxEnterpriseAccount(id = "u-2001", fullName = "Ann Example", tbeServerUrl = tbeServerUrl)
    // With signedIn false, both the active account and the list are empty, yet getToken still
    // returns the given authorization as the access token.
    val enterprise = answering<ToolboxEnterpriseAccountProvider>(
        "getActiveAccount" to MutableStateFlow(account.takeIf { signedIn }),
        "getAccounts" to MutableStateFlow(listOfNotNull(account.takeIf { signedIn })),
        "getToken" to OAuthSecureToken(OAuth2Token(accessToken = authorization, tokenType = "")),
    )
    // The personal provider answers only getActiveAccount, and always with null.
    val jba = answering<JetBrainsAccountProvider>("getActiveAccount" to MutableStateFlow(null))
    // Only getProviders is answered, with the enterprise provider first. Any other call on the
    // manager throws.
    return answering<AccountManager>("getProviders" to listOf(enterprise, jba))
}
