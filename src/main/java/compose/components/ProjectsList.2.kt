package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import jewel.unit
import navigation.LocalNavigator

/**
 * True only when one of spaceDomains exactly equals the domain of a Space-type repo provider in
 * vcsInfo. Entries without a provider are skipped, and an empty spaceDomains list always gives
 * false.
 */
fun LocalProject.isClonedFromSpace(spaceDomains: List<String>): Boolean =
    vcsInfo
        .mapNotNull { it.repoProvider }
        .filter { it.type == RepoType.Space }
        .map { it.domain }
        .let { localProjectCloneUrls ->
            spaceDomains.any { it in localProjectCloneUrls }
        }

private fun List<RemoteProject>.sortSpaceProjects(filter: String): List<RemoteProject> {
    // We need to preserve the order when searching
    if (filter.isNotEmpty()) {
        return this
    }

    // Natural ordering applies only when the filter is empty.
    return sorted()
}

@Composable
fun NoProjects(filter: String) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                bottom = defaultTabHeight,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = i18n.tr("No projects found"),
            style = MaterialTheme.typography.subtitle1,
        )

        // The hint to install or open an IDE appears only without a filter. With a filter, the
        // empty list comes from the search, not from having no projects.
        if (filter.isEmpty()) {
            Spacer(modifier = Modifier.height(1.unit))
            // Scopes body2 as the ambient text style for the hint only.
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body2,
            ) {
                TaggedText(
                    text = i18n.tr("[link]Install or open an IDE[/link] to create your first project"),
                    onClick = noProjectsLinkClick(statisticsManager, navigator),
                )
            }
        }
    }
}
