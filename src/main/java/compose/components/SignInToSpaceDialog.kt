/*
 * Builds a dialog that collects a Space organization URL and starts a sign-in in a coroutine when
 * the primary button is committed. Four remembered state holders are shared between the dialog UI
 * and the helpers it calls, which are handed the holders themselves so they can update them. These
 * flags pick which message the header shows. The dialog also closes itself through onCancel when
 * the account's auth state is null after a login has started.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.space
import compose.components.decorations.FastFadeInOut
import jewel.Input
import jewel.unit
import kotlinx.coroutines.launch

/**
 * SignInToSpaceDialog is a dialog that allows the user to sign in to a Space organization.
 *
 * It uses a text input field to enter the URL of the Space organization. Committing the dialog
 * starts the sign-in flow. While the sign-in is in progress, or after an error occurred,
 * a matching message is shown above the input.
 */
@Composable
fun SignInToSpaceDialog(
    onSignIn: (FusEnums.UIGenerator) -> Unit,
    onSignUp: (FusEnums.UIGenerator) -> Unit,
    onCancel: () -> Unit,
) {
    // Read from composition locals, so the dialog uses whatever managers and translator the
    // surrounding composition provides.
    val serviceManager = LocalServiceManager.current
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current

    val urlState = remember { mutableStateOf("") }
    // While true, the primary button is disabled (enabled is its negation) and the progress
    // indicator is shown instead of the URL label.
    val signingInState = remember { mutableStateOf(false) }
    val loginStarted = remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }

    // Collected as State so signInToSpace can read the current service instances when the button
    // is committed rather than a snapshot from the first composition.
    val collectAsState = serviceManager.space.serviceInstances.collectAsState()

    Dialog(
        title = i18n.tr("Sign in…"),
        onPrimaryAction = { eventGenerator ->
            serviceManager.launch {
                // Runs in serviceManager's coroutine scope, not a composition-bound one, so the
                // sign-in work is not cancelled merely because the dialog leaves the composition.
                signInToSpace(i18n, collectAsState, serviceManager, onSignIn, eventGenerator, signingInState, errorMessageState, urlState, loginStarted)
            }
        },
        enabled = !signingInState.value,
        primaryButton = i18n.tr("Sign In to Space"),
        dismissButton = i18n.tr("Cancel"),
        onDismissAction = { onCancel() },
        footerContent = {
            TaggedText(
                i18n.tr("Don't have an account? [url]https://jb.gg/toolbox-app-space-signup|Sign up[/url]"),
                onLinkClick = signUpLinkClick(osIntegration, onSignUp),
            )
        },
        content = {
            val focusRequester = remember { FocusRequester() }
            val accountManager = LocalAccountManager.current

            val accountState = accountManager.space.authState.collectAsState()
            if (accountState.value == null && loginStarted.value) {
                // Keyed on Unit, so onCancel runs once when this branch first enters the
                // composition instead of on every recomposition while the condition holds.
                LaunchedEffect(Unit) { onCancel() }
            }

            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The three fading headers are stacked at the same top-start spot, so they replace
                // one another in place.
                Box(contentAlignment = Alignment.TopStart) {
                    FastFadeInOut(visible = signingInState.value) {
                        SigningInIndicator(i18n)
                    }
                    FastFadeInOut(errorMessageState.value != null) {
                        ErrorText(i18n, errorMessageState)
                    }
                    // The label appears only when neither the indicator nor the error is visible.
                    FastFadeInOut(!signingInState.value && errorMessageState.value == null) {
                        OrganizationUrlLabel(i18n)
                    }
                }

                Spacer(Modifier.height(0.75.unit))
                // isError uses the same condition as the error header, so the field is marked
                // whenever an error message is shown.
                Input(
                    value =  urlState.value,
                    modifier = Modifier.focusRequester(focusRequester),
                    onValueChange =  { onUrlChanged(errorMessageState, urlState, it) },
                    placeholder =  "company.jetbrains.space",
                    isError = errorMessageState.value != null
                )
            }

            LaunchedEffect(Unit) {
                // Runs after the first composition, when Modifier.focusRequester has attached the
                // requester to the input.
                focusOnStart(focusRequester)
            }
        }
    )
}

// The "Sign up" link: opens the sign-up page and reports the click.
private fun signUpLinkClick(osIntegration: OSIntegrationManager, onSignUp: (FusEnums.UIGenerator) -> Unit): (String) -> Unit = { url ->
    osIntegration.openUrl(url)
    onSignUp(FusEnums.UIGenerator.MOUSE)
}

// Puts the cursor into the URL field when the dialog opens.
private fun focusOnStart(focusRequester: FocusRequester) {
    // Needs the requester to be attached already, which is why the dialog calls this from an
    // effect rather than during composition.
    focusRequester.requestFocus()
}
