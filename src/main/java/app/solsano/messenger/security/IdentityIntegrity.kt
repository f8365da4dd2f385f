/*
 * Allows a new device identity only when none of the five stored records exist. When the set is
 * partly present, it throws instead.
 */
package app.solsano.messenger.security

object IdentityIntegrity {
    /** A damaged identity must block the protocol instead of silently creating a new device. */
    fun canCreate(componentsPresent: List<Boolean>): Boolean {
        require(componentsPresent.size == 5) { "Expected five device identity records" }
        val present=componentsPresent.count { it }
        // With three of five present, this throws. With zero it returns true, and with five it
        // returns false.
        if(present!=0 && present!=5) throw SecurityException("Incomplete device identity; refusing automatic key replacement")
        return present==0
    }
}
