/*
 * Composable title for a project row that shows the project's own name. The Space icon is added
 * only when the project was cloned from one of the given Space domains.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.project.LocalProject
import compose.components.layout.ItemTitle
import name.kropp.kotlinx.gettext.I18n

class ProjectsListDomainItem(
    private val project: LocalProject,
    private val spaceInstanceDomains: List<String>,
    private val i18n: I18n
) : @Composable ((String) -> Unit) {

    @Composable
    override fun invoke(name: String) {
        // Recomputed on each recomposition from the domain list captured at construction. The
        // result only toggles the icon, never the title text.
        val isClonedFromSpace = project.isClonedFromSpace(spaceInstanceDomains)

        ItemTitle(
            project.name,
            displayIcon = isClonedFromSpace,
            iconDescription = i18n.tr("Project from Space"),
            iconContent = titleSpaceIconContent
        )
    }
}
