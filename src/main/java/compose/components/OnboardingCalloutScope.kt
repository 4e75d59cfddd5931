package compose.components

/**
 * Receiver of an onboarding callout's content: lets the content mark its step as processed.
 */
interface OnboardingCalloutScope {
    /**
     * The content calls this, e.g. from its own button, to mark the callout's step as processed.
     */
    fun saveStep()
}
