/*
 * Declares the certificate store's contract: a nullable TLS context to read and a flow that
 * signals when the certificates change.
 */
package com.jetbrains.toolbox

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import kotlinx.coroutines.flow.SharedFlow

/**
 * The certificates HTTPS connections trust.
 */
interface CertificateManager {
    val certificatesChanged: SharedFlow<Unit>
    fun currentContext(): CertificateManagerContext?
    suspend fun addEnterpriseCertificates(machineConfig: TbeMachineConfig?)
}
