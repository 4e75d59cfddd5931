package unnamed

/**
 * Keeps native callbacks reachable for the life of the process: JNA holds only weak references to
 * the callbacks handed to native code, which would otherwise be collected while still in use.
 */
object NativeCallbackHolder {
    private val callbacks = mutableListOf<Any>()

    /**
     * Nothing is ever removed, so every held callback stays reachable until the process exits. It
     * returns the same callback so it can be used inline.
     */
    fun <T : Any> hold(callback: T): T = synchronized(callbacks) {
        callbacks.add(callback)
        callback
    }
}
