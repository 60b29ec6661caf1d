package cn.com.talletia.app.ztelogupload.manager

import java.util.LinkedList

class ResettableLazyManager {
    val managedDelegates = LinkedList<Resettable>()

    /**
     * Locks the same list as reset, so a delegate registering during a reset waits until the clear
     * is done.
     */
    fun register(managed: Resettable) = synchronized(managedDelegates) { managedDelegates += managed }

    /**
     * Resets all registered managed delegates and clears the registrations,
     * so [Lazy] delegates are reset to uninitialized state.
     */
    fun reset() = synchronized(managedDelegates) {
        // Each delegate gets a fresh lazy holder and is dropped from the list. It registers again
        // on its next read.
        val i = managedDelegates.iterator()
        while (i.hasNext()) {
            i.next().reset()
        }
        managedDelegates.clear()
    }
}
