/*
 * Counts started activities by object identity, so equal but distinct objects count separately and
 * repeated starts of one object count once. Stopping an activity that was never started returns
 * false.
 */
package app.solsano.messenger.security

import java.util.Collections
import java.util.IdentityHashMap

/** Tracks started activities by identity. */
class AppActivityCounter {
    private val started = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    fun onStarted(activity: Any) { started.add(activity) }

    /** Returns true only when the last started activity stops. */
    fun onStopped(activity: Any): Boolean = started.remove(activity) && started.isEmpty()

    val activeCount get() = started.size
}
