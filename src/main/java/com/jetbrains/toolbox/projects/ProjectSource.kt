/*
 * Holds a source's project list in a state flow, seeded from the file manager's stored list or an
 * empty list, and saves every new list back to the file. Subclasses call startUpdating, which
 * turns update requests into reloads through getProjects. A reload replaces the list only if it
 * succeeds.
 */
package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.datamodel.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.projects.local.SourceFilter
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

abstract class ProjectSource<T: Project>(fileManager: SerializedFileManager<List<T>>, private val samplePeriod: Duration, override val coroutineContext: CoroutineContext
) : CoroutineScope {
  private val _projects: MutableStateFlow<List<T>> = MutableStateFlow(fileManager.fromFile ?: emptyList())
  val projects: StateFlow<List<T>> get() = _projects.asStateFlow()

  abstract fun getFilter(): SourceFilter

  /**
   * Replays one request, and sampling keeps only the latest request in each period, so a burst of
   * requests yields a single reload.
   */
  val updateRequest: MutableSharedFlow<ProjectSourceUpdateReason> = MutableSharedFlow(1)

  private val className: String? = this::class.simpleName
  private val myLock : Mutex = Mutex()

  init {
    // Persist every change of the project list
    launch {
      // Also runs for the initial list, and a newer list cancels a save still in progress.
      projects.collectLatest {
        Logger.debug("Saved ${it.size} projects to file, source: $className")
        fileManager.saveToFile(it)
      }
    }
  }

  protected fun startUpdating() {
    launch {
      // Taken once per startUpdating call, and its filter() is then checked for each sampled
      // request.
      val currentFilter = getFilter()

      updateRequest.sample(samplePeriod).filter { currentFilter.filter() }.collect {
        updateProjects(it)
      }
    }
  }

  private suspend fun updateProjects(projectSourceUpdateReason: ProjectSourceUpdateReason) {
    // The mutex keeps reloads from overlapping.
    myLock.withLock {
      try {
        Logger.info("Updating project for source: $className, reason: $projectSourceUpdateReason")
        val projects = getProjects()
        _projects.emit(projects)
      } catch (e: Exception) {
        Logger.warn(e, "Could not update projects, source: $className")
      }
    }
  }

  protected abstract suspend fun getProjects(): List<T>
}
