package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import kotlinx.coroutines.launch

@Composable
fun SpaceConnectedCallout(
    projectsAvailable: Boolean,
    openInBrowser: Boolean,
    onBrowseProjectsRequest: (inBrowser: Boolean) -> Unit
) {
    val i18n = LocalI18n.current
    // This scope is tied to the callout's composition, so a launched browse request is cancelled
    // if the callout leaves composition.
    val coroutineScope = rememberCoroutineScope()
    OnboardingCallout(
        onboardingStep = InformationalOnboardingSteps.SpaceConnected,
        anchorPosition = CalloutAlignment.Bottom,
        arrowPosition = ArrowAlignment.Start,
        title = i18n.tr("Space is connected")
    ) {
        // Only the in-browser text without projects tags its link "in-browser", so the callback
        // receives true only from that link. The other two texts tag it "browse", which gives
        // false.
        val content = if (openInBrowser) {
            if (projectsAvailable) {
                i18n.tr("Click a Space instance to open it in your browser. Access your favorite Space [link]browse|projects[/link] from {{appName}}.", "appName" to "Toolbox App")
            } else {
                i18n.tr("Click a Space instance to open it in your browser. Add [url]in-browser|projects[/url] to favorites in Space to access them from {{appName}}.", "appName" to "Toolbox App")
            }
        } else {
            i18n.tr("Click a Space instance to launch the Space application. Access your favorite Space [link]browse|projects[/link] from {{appName}}.", "appName" to "Toolbox App")
        }
        TaggedText(
            content = content,
            // The tag of the clicked link tells whether projects should be browsed in the browser
            onClick = { tag ->
                coroutineScope.launch {
                    onBrowseProjectsRequest(tag == "in-browser")
                }
            }
        )
    }
}
