package compose.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import jewel.Button

/**
 * Informational onboarding callout. This composable checks if informational onboarding is
 * finished or that step is already fulfilled. If so, nothing gets rendered.
 *
 * Otherwise, it registers it as a pending [InformationalOnboardingSteps]. This step will be
 * processed once it becomes next in line for a given [InformationalOnboardingSteps.context].
 *
 * Due to this reason registering is done only once this callout is rendered (effectively
 * meaning after a compose is made) hence it's important to make sure all necessary
 * onboarding callouts have been placed first. Consider this example of two conflicting
 * callout registrations in the _same_ context:
 *
 * ```
 * Callout() {
 *  // This here gets rendered first hence claims the context.
 *  OnboardingCallout(INF_ONBOARDING_NEW_CONNECTION) {
 *      Text("Create a new connection!")
 *  }
 *  // This here would not get rendered unless `INF_ONBOARDING_NEW_CONNECTION` is already fulfilled.
 *  OnboardingCallout(INF_ONBOARDING_CONNECT) {
 *      Text("Manage your connections here.")
 *  }
 * }
 * ```
 *
 * Optionally [calloutAlignment], [arrowAlignment] and [offset] determine how the callout will
 * be rendered. [header] defines the textual title of the callout. Lastly, [content] represents
 * the main callout body.
 */
@Composable
fun OnboardingCallout(
    step: InformationalOnboardingSteps,
    calloutAlignment: CalloutAlignment? = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment? = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    header: String? = null,
    content: @Composable OnboardingCalloutScope.() -> Unit
) {
    val onboardingManager = LocalOnboardingManager.current
    val i18n = LocalI18n.current
    // This is remembered without keys, so content gets the same scope instance on every
    // recomposition.
    val contentScope: OnboardingCalloutScope = remember {
        object : OnboardingCalloutScope {
            override fun saveStep() {
                onboardingManager.saveProcessedInformationalStep(step)
            }
        }
    }

    // If informational onboarding is finished or this step is already fulfilled,
    // we don't need to register or show anything.
    val informationalOnboardingFulfilled by onboardingManager.informationalOnboardingFinished.collectAsState()
    if (informationalOnboardingFulfilled) return

    val fulfilledSteps by onboardingManager.processedInformationalSteps.collectAsState()
    // Fulfilled steps are matched by id rather than by the step object itself.
    if (fulfilledSteps.contains(step.id)) return

    // Check if this callout is registered as the next step for its context. If it's the
    // case display the callout in question.
    val registeredSteps by onboardingManager.unprocessedInformationalSteps.collectAsState()
    // Only the first registered step for this context is shown. Later steps in the same context
    // wait, so registration order decides display order.
    val nextStepForContext = registeredSteps
        .firstOrNull { it.context == step.context }

    // This lambda is remembered so that onDismiss and the "Got it" button get one stable instance
    // across recompositions.
    val saveStep = remember { { contentScope.saveStep() } }

    // At registration time, this step is probably not enqueued yet (since we register
    // at the tail end of this function).
    if (nextStepForContext == step) {
        // Dismissing the callout and pressing the button both save this step.
        Callout(
            onDismiss = saveStep,
            alignment = calloutAlignment,
            arrowAlignment = arrowAlignment,
            offset = offset,
            header = header?.let { { Text(it) } },
            footer = {
                Button(i18n.tr("Got it"), saveStep, primary = true)
            },
        ) {
            content(contentScope)
        }
    }

    // This runs after the first composition, so a newly seen step is queued only then and cannot
    // show on that first frame. Keyed on step, it registers again only when the step changes. The
    // early returns above keep finished or fulfilled steps from ever being registered.
    LaunchedEffect(step) {
        onboardingManager.registerUnprocessedInformationalStep(step)
    }
}
