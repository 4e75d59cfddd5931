package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ProtocolHandler

/**
 * Handles invitation links to join an organization and closes the invitation screen.
 */
interface EnterpriseInvitationManager : ProtocolHandler {
    /**
     * Closes the invitation screen once the user is done with it.
     */
    fun done()
}
