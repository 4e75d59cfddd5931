/*
 * Keeps the accounts of several providers in sync with a JSON file on disk. At startup a coroutine
 * reads the file under a mutex and gives the decoded list to every provider. It then rewrites
 * tokens on Windows and reports user states. After that it writes each new combined account list
 * back to the file under the same mutex. The combined list comes from a channelFlow: whenever one
 * provider's accounts change, its collector sends the current accounts of all providers. Auth
 * events from every provider are merged into one shared flow, and URIs go to the first provider
 * that accepts them.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

class AccountManagerImpl(
  private val accountsFile: File,
  private val windowsKeychainFixer: WindowsKeychainFixer,
  backgroundTaskScheduler: BackgroundTaskScheduler,
  providers: List<AccountProvider<out Account, out SecureAccountToken>>,
  val statisticsManager: StatisticsManager,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : AccountManager {

  @Suppress("UNCHECKED_CAST")
  override val providers: List<AccountProvider<Account, SecureAccountToken>> =
    providers as List<AccountProvider<Account, SecureAccountToken>>

  /**
   * Encoding uses the settings from accountJsonBuilder, while loading decodes with jsonx instead.
   */
  private val accountJson = Json {
    accountJsonBuilder.invoke(this)
  }

  /**
   * Serializes reads and writes of accountsFile, so a store cannot interleave with the initial
   * load.
   */
  private val accountFileMutex = Mutex()

  @Suppress("UNCHECKED_CAST")
  val accounts: StateFlow<List<Account>> = channelFlow {
    this@AccountManagerImpl.providers.forEach {
      launch {
        it.collectProviderAccounts(this@AccountManagerImpl, this@channelFlow)
      }
    }

  }.stateIn(this, SharingStarted.Eagerly, listOf())

  /**
   * Shared eagerly with no replay, so a collector receives only events emitted after it
   * subscribes.
   */
  override val authEvent: SharedFlow<AuthEvent> =
    this.providers
      .map { it.authEvent }
      .merge()
      .shareIn(this, SharingStarted.Eagerly)

  init {
    launch {
      loadAccounts()
      fixTokens()
      delay(10)
      statisticsManager.reportUserStates(this@AccountManagerImpl)
      // Runs only after loadAccounts and fixTokens, so the first store writes loaded state back
      // rather than overwriting the file with the empty initial list (lists without the loaded
      // accounts are skipped); collectLatest drops a pending write when a newer list arrives.
      val loadedIds = providers.flatMap { it.accounts.value }.map { it.id }
      accounts.dropWhile { list -> !list.map { it.id }.containsAll(loadedIds) }.collectLatest { storeAccounts(it) }
    }
    // Asks every provider to refresh if needed, once now and then on the scheduler's timing with a
    // 30 000 ms argument.
    backgroundTaskScheduler.runAndSchedule(30_000L) {
      this.providers.forEach {
        it.refreshIfNeeded()
      }
    }
    backgroundTaskScheduler.schedule {
      statisticsManager.reportUserStates(this@AccountManagerImpl)
    }
  }

  private fun fixTokens() {
    // Only Windows rewrites tokens; every other platform returns here.
    if (!OS.isWindows) return
    windowsKeychainFixer.rewriteTokens(providers)
  }

  /**
   * Any read or parse failure, including a missing file, is logged and gives an empty
   * AccountsJson, so startup continues with no accounts.
   */
  private fun loadAccountsJson(): AccountsJson {
    return try {
      val json = accountsFile.readText()
      if (json.isEmpty()) AccountsJson() else jsonx.decodeFromString(AccountsJson.serializer(), json)
    } catch (t: Throwable) {
      Logger.warn("Failed to load user accounts: ${t.message}")
      AccountsJson()
    }
  }

  private suspend fun loadAccounts() {
    accountFileMutex.withLock {
      val accountsJson = loadAccountsJson()
      val accounts = accountsJson.accounts
      // Each provider receives the full decoded list and decides itself which entries it loads.
      providers.forEach {
        it.tryLoadAccounts(accounts)
      }
    }
  }

  private suspend fun storeAccounts(accounts: List<Account>) {
    accountFileMutex.withLock {
      // An empty list with no file yet writes nothing. An empty list with an existing file still
      // overwrites it, so removing the last account clears the stored list.
      if (accounts.isEmpty() && !accountsFile.exists()) {
        Logger.info("No accounts exists and accounts file is empty")
        return
      }
      // Logs each account as id:expired before writing.
      Logger.info("Storing accounts: " + accounts.joinToString { "${it.id}:${it.expired}" })
      val json = accountJson
        .encodeToString(AccountsJson.serializer(), AccountsJson(accounts))
      accountsFile.writeText(json)
    }
  }

  /**
   * True when at least one provider accepts the URI.
   */
  override fun canHandle(uri: URI): Boolean {
    return providers.any { it.canHandle(uri) }
  }

  override suspend fun handle(uri: URI) {
    // When several providers accept the URI, only the first in list order handles it. With none,
    // the call only logs and returns.
    val possibleHandler = providers.firstOrNull { it.canHandle(uri) }
    if (possibleHandler != null) {
      Logger.debug("Using ${possibleHandler.displayName} for $uri")
    } else {
      Logger.debug("No handlers found for $uri")
    }
    possibleHandler?.handle(uri)
  }
}

/**
 * Sends the accounts of all providers whenever this provider's accounts change, so the list in
 * accounts.json always holds every provider's accounts.
 */
private suspend fun AccountProvider<Account, SecureAccountToken>.collectProviderAccounts(
  manager: AccountManager,
  out: ProducerScope<List<Account>>
) {
  accounts.collect { out.send(manager.providers.flatMap { it.accounts.value }) }
}
