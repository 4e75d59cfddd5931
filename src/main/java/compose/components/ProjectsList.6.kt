package compose.components

import com.intellij.psi.codeStyle.MinusculeMatcher
import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

private fun ProjectsModel.filterAndSortByPriority(filter: String): List<Project> {
  val all = all()
  if (filter.isEmpty()) return all

  // The leading "*" lets the filter match anywhere, not only at the start.
  val matcher: MinusculeMatcher = NameUtil.buildMatcher("*$filter", NameUtil.MatchingCaseSensitivity.NONE)
  return all
    .filter { projectModel ->
      listOf(projectModel.name, projectModel.displayPath).any { matcher.matches(it) }
    }
    .sortedByDescending { projectModel ->
      // A match in the path weighs less than a match in the name
      val nameMatch = matcher.matchingDegree(projectModel.name)
      val pathMatch = matcher.matchingDegree(projectModel.displayPath) * 0.75
      // A path degree of 200 scores 150 and beats a name degree of 100; toInt drops the fraction.
      max(nameMatch, pathMatch.toInt())
    }
}

private fun Project.openingKey() = "opening-" + key()

private fun LocalProject.defaultOpenItemKey(): String {
  val sortedItems = openItems.sortedDescending()
  // Prefer the default application and channel, else the highest-sorted item.
  val defaultOpenItemKey = sortedItems.firstOrNull {
    it.applicationType == defaultOpenItem.applicationId && it.channelId == defaultOpenItem.channelId
  }?.key
  return defaultOpenItemKey ?: sortedItems.firstOrNull()?.key ?: ""
}

private fun openProject(
  statisticsManager: StatisticsManager,
  applicationManager: ApplicationManager,
  scope: CoroutineScope,
  onProjectLaunched: () -> Unit,
  project: LocalProject,
  generator: FusEnums.UIGenerator,
) {
  statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
    action = FusEnums.UIAction.LAUNCH
    this.generator = generator
  }
  applicationManager.launch {
    applicationManager.openProject(
      project.path,
      project.openItems.first { it.key == project.defaultOpenItemKey() },
      project.openItems
    )
  }
  // Fires after three seconds whether or not opening has finished.
  scope.launch {
    delay(3000L)
    onProjectLaunched()
  }
}
