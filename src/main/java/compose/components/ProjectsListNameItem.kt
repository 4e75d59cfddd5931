/*
 * Composable title for a project row that shows the string it is invoked with. The Space icon is
 * added only when the project was cloned from one of the given Space domains, checked on every
 * recomposition.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.project.LocalProject
import compose.components.layout.ItemTitle
import name.kropp.kotlinx.gettext.I18n

class ProjectsListNameItem(
    private val project: LocalProject,
    private val spaceInstanceDomains: List<String>,
    private val i18n: I18n
) : @Composable ((String) -> Unit) {

    @Composable
    override fun invoke(name: String) {
        val isClonedFromSpace = project.isClonedFromSpace(spaceInstanceDomains)

        ItemTitle(
            name,
            displayIcon = isClonedFromSpace,
            iconDescription = i18n.tr("Project from Space"),
            iconContent = titleSpaceIconContent
        )
    }
}
