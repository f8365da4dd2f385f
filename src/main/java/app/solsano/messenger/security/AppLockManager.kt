/*
 * Runs a numeric app lock with three PIN roles (normal, duress and master), each checked against a
 * salted PBKDF2-HMAC-SHA256 digest. Digests live in PinVerifierVault, and older ones are read from
 * SharedPreferences and moved across after a successful unlock. configure stores the duress and
 * normal verifiers and then seeds PinBoundLocalKeys from the normal PIN. unlock sends each entered
 * PIN to one of four outcomes: a duress wipe, a key unlock, a master handoff, or a failure counter
 * that wipes local secrets on the fifth miss. Counters and flags are written with commit and
 * checked, so a failed write throws instead of being lost.
 */
package app.solsano.messenger.security

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class AppLockManager(private val context: Context, private val vault: LocalVault = LocalVault(context)) {
    /**
     * Holds failures, master_failures and wipe_triggered, plus legacy prefix_salt and prefix_hash
     * entries that migrateLegacyVerifiers later removes.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("sconnect_lock", Context.MODE_PRIVATE)
    private val verifiers = PinVerifierVault(context)
    private val roles = listOf("normal", "duress", "master")
    /**
     * A legacy key is built from the prefix, so the normal role reads pin_salt and pin_hash.
     */
    private val legacyPrefixes = mapOf("normal" to "pin", "duress" to "duress", "master" to "master")
    /**
     * Used only for newly stored verifiers; legacy verifiers are checked at 150,000 iterations.
     */
    private val kdfIterations = 310_000

    /**
     * Any one signal counts as configured, so sealed key material without a verifier still blocks
     * configure.
     */
    fun isConfigured(): Boolean =
        verifiers.contains("normal") || prefs.contains("pin_hash") ||
            verifiers.hasKeyMaterial() || PinBoundLocalKeys.hasSealedRoot(context)
    fun hasMasterPin(): Boolean = verifiers.contains("master") || prefs.contains("master_hash")

    @Synchronized
    fun configure(pin: String, duressPin: String) {
        require(!isConfigured()) { "PIN already configured" }
        // Both PINs must be 8 to 12 digits, so "1234567" fails and "12345678" passes.
        require(pin.length in 8..12 && pin.all(Char::isDigit))
        require(duressPin.length in 8..12 && duressPin.all(Char::isDigit))
        // unlock tests duress before normal, so equal PINs would always take the duress path.
        require(pin != duressPin)
        // Both verifiers are stored before the PIN-bound local root is initialized.
        storeNew("duress", duressPin)
        storeNew("normal", pin)
        // The root is seeded from the normal PIN only after both verifiers exist.
        PinBoundLocalKeys.initialize(context, pin)
        check(prefs.edit()
            .putInt("failures", 0)
            .putBoolean("wipe_triggered", false)
            .commit()
        )
    }

    /**
     * Throws a code string on the first rule that fails. Each comparison runs a full key
     * derivation, so the format checks come first.
     */
    fun validateMaster(masterPin: String) {
        if (masterPin.length < 6) throw IllegalArgumentException("master_pin_too_short")
        if (!masterPin.all(Char::isDigit)) throw IllegalArgumentException("master_pin_not_numeric")
        if (!hasVerifier("normal")) throw IllegalStateException("normal_pin_not_configured")
        if (!hasVerifier("duress")) throw IllegalStateException("duress_pin_not_configured")
        if (matches("normal", masterPin)) throw IllegalArgumentException("master_pin_matches_normal")
        if (matches("duress", masterPin)) throw IllegalArgumentException("master_pin_matches_duress")
    }

    @Synchronized
    fun authorizeMasterForAdmin(masterPin: String): Boolean {
        // The master PIN never opens the PIN-bound local keys.
        if (!PinBoundLocalKeys.isUnlocked() || !hasMasterPin()) return false
        // Once five misses are stored, this returns false without comparing, and nothing in this
        // method lowers the counter.
        if (prefs.getInt("master_failures", 0) >= 5) return false
        if (matches("master", masterPin)) {
            check(prefs.edit().putInt("master_failures", 0).commit())
            return true
        }
        // A stored 4 becomes 5, which locks the keys and raises a process-wide lock request.
        val failures = prefs.getInt("master_failures", 0) + 1
        check(prefs.edit().putInt("master_failures", failures).commit())
        if (failures >= 5) {
            PinBoundLocalKeys.lock()
            AppVisibilitySecurity.requireLock()
        }
        return false
    }

    @Synchronized
    fun configureMaster(masterPin: String) {
        validateMaster(masterPin)
        storeNew("master", masterPin)
    }

    @Synchronized
    fun unlock(pin: String): UnlockResult {
        // Refuses every attempt while emergency cleanup is pending or the barrier is blocked.
        if (!EmergencyWipePolicy.canAccessSecrets(
                WipeGuard(context).needsLocalCleanup(),
                EmergencyWipeBarrier.isBlocked()
            )
        ) {
            throw SecurityException("Emergency cleanup is unfinished. Device remains locked.")
        }
        if (pin.isEmpty()) return UnlockResult.WRONG
        // With nothing configured, any non-empty PIN is accepted without a check.
        if (!isConfigured()) return UnlockResult.OK
        if (!hasVerifier("normal") || !hasVerifier("duress")) {
            throw SecurityException("Incomplete PIN configuration")
        }
        // Duress is tested first, so a duress match wipes secrets even if the normal PIN would
        // also match.
        if (matches("duress", pin)) {
            wipeLocalSecrets()
            check(prefs.edit().putInt("failures", 0).putBoolean("wipe_triggered", false).commit())
            return UnlockResult.DURESS
        }
        if (matches("normal", pin)) {
            // With no sealed root, a root may be created only while WipeGuard reports a pending
            // post-wipe rotation.
            if (!PinBoundLocalKeys.hasSealedRoot(context)) {
                // Only a pending post-wipe rotation may install a new PIN-bound root.
                if (!WipeGuard(context).needsPostWipeRotation()) {
                    throw SecurityException("Alpha4 requires a fresh install and new test identity")
                }
                PinBoundLocalKeys.initialize(context, pin)
            } else {
                PinBoundLocalKeys.unlock(context, pin)
            }
            // Migration runs only after a successful match, so legacy material moves only for a
            // PIN that verified.
            migrateLegacyVerifiers()
            check(prefs.edit().putInt("failures", 0).putBoolean("wipe_triggered", false).commit())
            return UnlockResult.OK
        }
        // A master match resets the counters but returns MASTER_REQUIRES_NORMAL and leaves the
        // keys locked.
        if (hasMasterPin() && matches("master", pin)) {
            // The master credential never unlocks the PIN-bound local keys.
            migrateLegacyVerifiers()
            check(prefs.edit().putInt("failures", 0).putBoolean("wipe_triggered", false).commit())
            return UnlockResult.MASTER_REQUIRES_NORMAL
        }
        // The count is capped at 5. Going from 4 to 5 wipes once and sets wipe_triggered, and
        // later misses stay at 5 and return WRONG.
        val failures = (prefs.getInt("failures", 0) + 1).coerceAtMost(5)
        check(prefs.edit().putInt("failures", failures).commit())
        if (failures >= 5 && !prefs.getBoolean("wipe_triggered", false)) {
            wipeLocalSecrets()
            check(prefs.edit().putBoolean("wipe_triggered", true).commit())
            return UnlockResult.WIPED
        }
        return UnlockResult.WRONG
    }

    /**
     * For example, three stored failures leave 2 attempts; the result never goes below 0.
     */
    fun remainingAttempts(): Int = (5 - prefs.getInt("failures", 0)).coerceAtLeast(0)

    fun wipeLocalSecrets() {
        // The device id is read before anything is cleared, so the wipe marker can record it.
        val deviceId = context.applicationContext
            .getSharedPreferences("solsano_public_device_id_v3", Context.MODE_PRIVATE)
            .getString("device_id", null)
        // The barrier stays closed; if the wipe marker cannot be persisted the
        // vault is still wiped before failing.
        EmergencyWipeBarrier.block()
        try {
            WipeGuard(context).markEmergencyWipe(deviceId)
        } catch (failure: Exception) {
            if (WipeGuard(context).hasAmbiguousLegacyCleanup()) {
                // Keys are kept rather than erased when the legacy cleanup state is ambiguous.
                throw SecurityException(
                    "Ambiguous alpha8 marker: keys quarantined, not erased",
                    failure
                )
            }
            // runCatching keeps a vault failure from hiding the marker failure that is rethrown.
            runCatching { vault.wipeAll() }
            throw SecurityException("Emergency wipe marker could not be persisted", failure)
        }
        vault.wipeAll()
        // The public device id is cleared only after the vault wipe returns.
        val deviceCommitted = context.applicationContext
            .getSharedPreferences("solsano_public_device_id_v3", Context.MODE_PRIVATE)
            .edit().clear().commit()
        // The PIN verifiers and wipe flag are kept as local throttling memory.
        check(deviceCommitted)
    }


    /**
     * Unlike the emergency wipe, this sets no barrier or marker and also erases the verifiers and
     * all lock preferences.
     */
    fun wipeForLogout() {
        vault.wipeAll()
        check(context.applicationContext
            .getSharedPreferences("solsano_public_device_id_v3", Context.MODE_PRIVATE)
            .edit().clear().commit())
        verifiers.wipeForLogout()
        check(prefs.edit().clear().commit())
    }

    private fun hasVerifier(role: String): Boolean =
        verifiers.contains(role) || prefs.contains("${legacyPrefixes.getValue(role)}_hash")

    /**
     * The vault entry wins. A legacy entry yields null unless both its salt and its hash are
     * present.
     */
    private fun getVerifier(role: String): PinVerifierVault.Verifier? {
        verifiers.get(role)?.let { return it }
        val prefix = legacyPrefixes.getValue(role)
        val saltB64 = prefs.getString("${prefix}_salt", null) ?: return null
        val hashB64 = prefs.getString("${prefix}_hash", null) ?: return null
        return PinVerifierVault.Verifier(
            Base64.getDecoder().decode(saltB64),
            Base64.getDecoder().decode(hashB64),
            150_000
        )
    }

    /**
     * Compares in constant time, then zeroes the derived bytes and the fetched verifier's arrays,
     * so every call fetches a fresh verifier.
     */
    private fun matches(role: String, pin: String): Boolean {
        val verifier = getVerifier(role) ?: return false
        return try {
            val actual = derive(pin, verifier.salt, verifier.iterations)
            try {
                MessageDigest.isEqual(actual, verifier.digest)
            } finally {
                actual.fill(0)
            }
        } finally {
            verifier.salt.fill(0)
            verifier.digest.fill(0)
        }
    }

    private fun storeNew(role: String, pin: String) {
        // Each stored verifier gets its own 16-byte random salt.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val digest = derive(pin, salt, kdfIterations)
        try {
            verifiers.put(
                role,
                PinVerifierVault.Verifier(
                    salt,
                    digest,
                    kdfIterations
                )
            )
        } finally {
            // The local buffers are zeroed whether or not put succeeds.
            salt.fill(0)
            digest.fill(0)
        }
    }

    private fun migrateLegacyVerifiers() {
        for (role in roles) {
            val prefix = legacyPrefixes.getValue(role)
            // Roles with no legacy hash are skipped. If the vault already holds the role, the
            // legacy entries are still removed.
            if (!prefs.contains("${prefix}_hash")) continue
            if (!verifiers.contains(role)) {
                // This point is reached only when the vault lacks the role, so getVerifier returns
                // the legacy entry here.
                val legacy = getVerifier(role) ?: continue
                try {
                    verifiers.put(role, legacy)
                } finally {
                    legacy.salt.fill(0)
                    legacy.digest.fill(0)
                }
            }
            // Remove plaintext verifier material only after its replacement exists.
            // The edit is durably committed.
            check(
                prefs.edit()
                    .remove("${prefix}_salt")
                    .remove("${prefix}_hash")
                    .commit()
            )
        }
    }

    private fun derive(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        // A 256-bit key length gives a 32-byte digest.
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears the spec's internal copy of the PIN characters even if derivation throws.
            spec.clearPassword()
        }
    }
}
