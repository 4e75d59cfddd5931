package compose.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import jewel.getUnit

// Shows an onboarding callout whose body is plain text.
@Composable
fun OnboardingCallout(
    step: InformationalOnboardingSteps,
    calloutAlignment: CalloutAlignment = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    header: String? = null,
    text: String,
) {
    // Delegates to the slot-based overload and wraps the plain string in a Text; a null header is
    // passed through unchanged.
    OnboardingCallout(step, calloutAlignment, arrowAlignment, offset, header) {
        Text(text)
    }
}

@Composable
fun FirstIDEInstalledCallout() {
    val i18n = LocalI18n.current
    // No offset is given, so the DpOffset.Unspecified default applies.
    OnboardingCallout(
        step = InformationalOnboardingSteps.FirstIDEInstalled,
        calloutAlignment = CalloutAlignment.Bottom,
        arrowAlignment = ArrowAlignment.End,
        header = i18n.tr("Your first tool is installed"),
        text = i18n.tr(
            "Click a tool to launch it. Use the menu to configure your tool, install other versions, and more."
        ),
    )
}

@Composable
fun AvailableToolsCallout() {
    val i18n = LocalI18n.current
    // Only a vertical shift of 0.75 units is applied, with x at 0.dp; ProjectsDetected and
    // Services use a full unit.
    OnboardingCallout(
        step = InformationalOnboardingSteps.AvailableTools,
        calloutAlignment = CalloutAlignment.Bottom,
        arrowAlignment = ArrowAlignment.Start,
        header = i18n.tr("Find your tool"),
        text = i18n.tr("Click a tool to learn more about its features, supported languages and technologies, or install other versions."),
        offset = DpOffset(x = 0.dp, y = 0.75.getUnit()),
    )
}

@Composable
fun ProjectsDetectedCallout() {
    val i18n = LocalI18n.current
    OnboardingCallout(
        step = InformationalOnboardingSteps.ProjectsDetected,
        calloutAlignment = CalloutAlignment.Bottom,
        arrowAlignment = ArrowAlignment.Start,
        header = i18n.tr("Projects available now"),
        text = i18n.tr("Find your recent projects in this tab. Click a project to open it in your IDE."),
        offset = DpOffset(x = 0.dp, y = 1.getUnit()),
    )
}


@Composable
fun ServicesCallout() {
    val i18n = LocalI18n.current
    // The key in the "appName" pair matches the {{appName}} placeholder in the text, so rename
    // both together.
    OnboardingCallout(
        step = InformationalOnboardingSteps.Services,
        calloutAlignment = CalloutAlignment.Bottom,
        arrowAlignment = ArrowAlignment.Center,
        header = i18n.tr("New Services tab"),
        offset = DpOffset(x = 0.dp, y = 1.getUnit()),
        text = i18n.tr(
            "Access JetBrains team tools right from {{appName}}. Datalore and Space are already here. More applications are coming.", "appName" to "Toolbox App"
        ),
    )
}
