package compose.components

import androidx.compose.runtime.Composable

/**
 * What a wizard step can do: scale a vertical size to the window and move between steps.
 */
interface WizardScope {
    /**
     * Takes an Int height and returns a Float, so callers convert the result to the unit they
     * need.
     */
    fun withVerticalRatio(height: Int): Float
    fun goBack()
    fun goForward()
}

/**
 * A wizard button: its label ([buttonText], or the wizard's default one) and what a click does
 * ([onClick], or the wizard's default move).
 */
class WizardAction(
    val buttonText: String? = null,
    val onClick: (WizardScope.() -> Unit)? = null,
)

/**
 * One step of a wizard: the optional Back and Skip actions above it, the Continue action below it
 * and its [content].
 */
class WizardStepItem(
    val backButton: WizardAction? = null,
    val skipButton: WizardAction? = null,
    val continueButton: WizardAction = WizardAction(),
    val content: @Composable WizardScope.() -> Unit,
)
