/*
 * Messages the UI reacts to: notifications and prompts carry their data, while window and tab
 * commands are singletons.
 */
package com.jetbrains.toolbox

sealed interface UIEvent {
    class Notification(val message: String) : UIEvent
    class InAppNotification(val message: String) : UIEvent

    class ProxyCredentialsRequired(val proxyUrl: String) : UIEvent
    class UntrustedCertificatePrompt(val ctr: CertificateTrustRequest) : UIEvent

    object ShowWindow : UIEvent
    object HideWindow : UIEvent
    object HideAndDisposeWindow : UIEvent

    object SwitchToServicesTab : UIEvent
}
