/*
 * Validates the entered Space URL, then asks the service manager to connect to it. The outcome
 * goes into the shared signing-in, error and login-started states that the sign-in screen
 * observes.
 */
package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.ServiceManager

import name.kropp.kotlinx.gettext.I18n

internal suspend fun signInToSpace(
    i18n: I18n,
    loggedAccounts: State<List<SpaceServiceInstance>>,
    serviceManager: ServiceManager,
    onSignIn: (FusEnums.UIGenerator) -> Unit,
    eventGenerator: FusEnums.UIGenerator,
    signingInState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    urlState: MutableState<String>,
    loginStarted: MutableState<Boolean>
) {
    // Both values are cleared first, so a failed validation leaves no stale spinner or message.
    signingInState.value = false
    errorMessageState.value = null
    when {
        urlState.value.isBlank() ->
            errorMessageState.value =
                i18n.tr("URL is empty")

        loggedAccounts.value.any {
            it.instanceUrl.contains(urlState.value, ignoreCase = true)
        } -> errorMessageState.value =
            i18n.tr("Instance already connected")

        else -> {
            signingInState.value = true
            // On success the error becomes null, signingInState stays true and loginStarted is
            // set.
            errorMessageState.value = try {
                serviceManager.connect("space", SpaceServiceConfig(urlState.value))
                onSignIn.invoke(eventGenerator)
                loginStarted.value = true
                null
            } catch (e: InvalidUrlException) {
                // Only InvalidUrlException is caught, and its error text becomes the shown
                // message.
                signingInState.value = false
                e.error
            }
        }
    }
}
