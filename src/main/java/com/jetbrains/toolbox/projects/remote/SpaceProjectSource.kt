/*
 * Gathers the repositories of starred projects from every signed-in account on the account
 * provider and turns them into remote projects. A coroutine collects the provider's account list
 * and asks the base source to refresh when that list really changes. Each refresh runs getProjects
 * inside a download session. For each account it fetches a token, reads the project list, then
 * makes one extra request per repository to get its SSH clone URL. Request or decoding failures
 * are logged and yield null, so they drop results instead of ending the refresh.
 */
package com.jetbrains.toolbox.projects.remote

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.getSession
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.space.SpaceProjects
import com.jetbrains.toolbox.manager.space.SpaceRepoUrls
import com.jetbrains.toolbox.projects.ProjectSource
import com.jetbrains.toolbox.projects.SerializedFileManager
import com.jetbrains.toolbox.projects.local.NoFilter
import com.jetbrains.toolbox.projects.local.SourceFilter
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.KSerializer
import org.tinylog.kotlin.Logger

class SpaceProjectSource(
    private val downloadManager: DownloadManager,
    private val spaceAccountProvider: SpaceAccountProvider,
    fileManager: SerializedFileManager<List<RemoteProject>>,
    coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : ProjectSource<RemoteProject>(fileManager, 3.seconds, coroutineContext) {

  /**
   * The ${'$'} escape writes a literal $fields query parameter, so the reply holds only project
   * ids, names and their repos.
   */
  private val projectsUrl = "/api/http/projects?starred=true&${'$'}fields=data(id,name,repos(id,name)),next,totalCount"

  /**
   * Snapshot of the last account list that triggered a refresh, compared against each new
   * emission.
   */
  private var previousAccounts: List<SpaceAccount> = emptyList()

  init {
    launch {
      // collectLatest drops the handling of an older list when a newer one arrives.
      spaceAccountProvider.accounts.collectLatest { accounts ->
        if (isChanged(accounts)) {
          previousAccounts = accounts
          updateRequest.emit(ProjectSourceUpdateReason.UNKNOWN_REASON)
        }
      }
    }

    // Runs after the collector is launched.
    startUpdating()
  }

  private fun isChanged(newAccounts: List<SpaceAccount>): Boolean {
    // Lists of different size always count as changed, without building sets.
    return if (newAccounts.size != previousAccounts.size) true
    else {
      // Compares as sets of the chosen fields, so order is ignored: [A, B] then [B, A] gives false
      // and no refresh.
      previousAccounts.map { ComparisonSpaceAccount(it) }.toSet() != newAccounts.map { ComparisonSpaceAccount(it) }
        .toSet()
    }
  }

  /**
   * The session is placed in the coroutine context, where projects() reads it back with
   * getSession().
   */
  override suspend fun getProjects(): List<RemoteProject> = withContext(downloadManager.createSession()) {
    val projects = ArrayList<RemoteProject>()
    spaceAccountProvider.accounts.value.forEach {
      projects.addAll(projects(it))
    }
    projects
  }

  // Only the fields that decide whether the account list has changed
  private data class ComparisonSpaceAccount(
    private val organizationName: String,
    private val organizationLogoUrl: String?,
    private val instanceUrl: String,
    private val isExpired: Boolean,
  ) {
    constructor(spaceAccount: SpaceAccount) : this(
      spaceAccount.organizationName,
      spaceAccount.organizationLogoUrl,
      spaceAccount.instanceUrl,
      spaceAccount.expired
    )
  }

  private suspend fun projects(account: SpaceAccount): List<RemoteProject> {
    // No token, or a LoginRequiredException, skips this account with an empty list rather than
    // failing the refresh.
    val token = try {
      spaceAccountProvider.getToken(account.id)
    } catch (e: LoginRequiredException) {
      return emptyList()
    } ?: return emptyList()
    // A failed or undecodable reply also gives an empty list.
    val spaceProjects = getData(
      account.instanceUrl + projectsUrl,
      token,
      kotlin.coroutines.coroutineContext.getSession(),
      SpaceProjects.serializer()
    )?.data ?: emptyList()
    val list = ArrayList<RemoteProject>()
    spaceProjects.forEach { spaceProject ->
      spaceProject.repos.forEach { spaceRepo ->
        val repoPath = repoUrl(spaceProject.id, spaceRepo.name)
        list.add(
          RemoteProject(
            spaceRepo.name,
            spaceProject.name,
            getSshCloneUrl(account, account.instanceUrl + repoPath) ?: "",
            account.domain
          )
        )
      }
    }
    return list
  }

  private suspend fun getSshCloneUrl(account: SpaceAccount, repoUrl: String): String? {
    // Creates its own session and fetches the token again for each repository.
    val session = downloadManager.createSession()
    val token = withContext(session) {
      spaceAccountProvider.getToken(account.id)
    } ?: return null
    return getData(repoUrl, token, session, SpaceRepoUrls.serializer())?.sshUrl
  }

  private suspend fun <T> getData(
    url: String,
    token: SecureAccountToken,
    session: DownloadSession,
    serializer: KSerializer<T>,
  ): T? {
    return try {
      // Builds the header as "<tokenType> <accessToken>", e.g. "Bearer abc".
      val authHeader = "${token.tokenType} ${token.accessToken}"
      val (downloadResult, bytes) = session.getAsync(url, -1L, null, authHeader)
      if (downloadResult is DownloadResult.Failed) errorResult("Failed to fetch data by url:$url, ${downloadResult.error}")
      if (downloadResult is DownloadResult.NotConnected) errorResult("Could not connect to $url, ${downloadResult.error}")
      jsonx.decodeFromString(serializer, bytes.decodeToString())
    } catch (t: Throwable) {
      Logger.warn("Failed to get data: $t")
      null
    }
  }

  private fun repoUrl(project: String, repository: String): String {
    // Relative path; the caller prefixes the account's instance URL.
    return "/api/http/projects/${project}/repositories/${repository}/url"
  }

  /**
   * Remote projects pass through unfiltered.
   */
  override fun getFilter(): SourceFilter = NoFilter()
}
