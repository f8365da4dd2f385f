/*
 * The rules under administration and the owner's keys: the field schema an admin mutation must
 * pass before anything is sent, the owner-key and admin-key decisions, and the 12-word codec
 * (BIP-39 vectors, checksum, normalisation, and the seed bound to server and owner).
 */
package app.solsano.messenger.security

import app.solsano.messenger.security.AdminPinMutationClient.Action
import app.solsano.messenger.ui.AdminAccessPolicy
import app.solsano.messenger.ui.OwnerKeyAccessPolicy
import app.solsano.messenger.ui.OwnerKeyDecision
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdminRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each refused pair fails the schema with IllegalArgumentException, and the PIN passed in is
     * zeroed on that failure too.
     */
    @Test fun mutationFieldsOutsideTheSchemaAreRefusedBeforeSendingAndThePinIsWiped() {
        val client = AdminPinMutationClient(context)
        // The reasons in order are: offline_access_hours missing; an extra field; a visibility
        // value outside the allowed set; 721 hours (720 passes below); a negative value; 24 as a
        // Long, so the type is checked and not only the range; "true" as a string where a boolean
        // is needed; a username with a space; an object or empty username; and role, a field
        // DEVICE_REPLACE does not take.
        val refused = listOf(
            Action.POLICY to mapOf("visibility_mode" to "open"),
            Action.POLICY to mapOf("visibility_mode" to "open", "offline_access_hours" to 24, "extra" to 1),
            Action.POLICY to mapOf("visibility_mode" to "hidden", "offline_access_hours" to 24),
            Action.POLICY to mapOf("visibility_mode" to "open", "offline_access_hours" to 721),
            Action.POLICY to mapOf("visibility_mode" to "open", "offline_access_hours" to -1),
            Action.POLICY to mapOf("visibility_mode" to "open", "offline_access_hours" to 24L),
            Action.MEMBER_POLICY to mapOf("username" to "bob", "external_outbound" to "true", "external_inbound" to false),
            Action.MEMBER_POLICY to mapOf("username" to "bob smith", "external_outbound" to true, "external_inbound" to false),
            Action.PROMOTE to mapOf("username" to JSONObject()),
            Action.REMOVE to mapOf("username" to ""),
            Action.DEVICE_REPLACE to mapOf("username" to "bob", "role" to "admin"),
        )
        refused.forEach { (action, fields) ->
            val pin = "246801".toCharArray()
            assertThrows("$action $fields", IllegalArgumentException::class.java) { runBlocking { client.execute(action, fields, "#srv@owner", pin) } }
            assertTrue(pin.all { it == '\u0000' })
        }
        // An account of a single space is refused even with valid DEMOTE fields.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { client.execute(Action.DEMOTE, mapOf("username" to "bob"), " ", "246801".toCharArray()) } }
        // Valid fields with no session stop at the session check, still before the network.
        val error = assertThrows(SecurityException::class.java) {
            // 720 hours with "closed" passes the schema, so the bound is inclusive; the call then
            // fails at the session check with SecurityException.
            runBlocking { client.execute(Action.POLICY, mapOf("visibility_mode" to "closed", "offline_access_hours" to 720), "#srv@owner", "246801".toCharArray()) }
        }
        assertEquals("Session expired", error.message)
    }

    /**
     * Setup is needed only for ENROLL and REBIND_READY, READY with true needs none, and READY with
     * false gives needsSetup null and LOCAL_KEY_MISMATCH.
     */
    @Test fun ownerKeyAndAdminKeyDecisions() {
        assertEquals(OwnerKeyDecision(true, "ENROLL", null), OwnerKeyAccessPolicy.decide("ENROLL", false))
        assertEquals(OwnerKeyDecision(true, "REBIND_READY", null), OwnerKeyAccessPolicy.decide("REBIND_READY", false))
        assertEquals(OwnerKeyDecision(false, "READY", null), OwnerKeyAccessPolicy.decide("READY", true))
        val mismatch = OwnerKeyAccessPolicy.decide("READY", false)
        assertEquals(null to "LOCAL_KEY_MISMATCH", mismatch.needsSetup to mismatch.action)
        // The approval statuses pass through as the action with needsSetup null and a message that
        // names Engine / Super Admin.
        listOf("PROVIDER_APPROVAL_REQUIRED", "REBIND_APPROVAL_EXPIRED", "REBIND_APPROVAL_REQUIRED").forEach {
            val blocked = OwnerKeyAccessPolicy.decide(it, true)
            assertEquals(null to it, blocked.needsSetup to blocked.action)
            assertTrue(blocked.message!!.contains("Engine / Super Admin"))
        }
        // Status matching is case-sensitive: lowercase "ready" is not READY and gives UNVERIFIED.
        assertEquals("UNVERIFIED", OwnerKeyAccessPolicy.decide("ready", true).action)

        // A null in either argument gives null, so the answer is unknown; it is false only when
        // both arguments are true.
        assertNull(AdminAccessPolicy.needsEnrollment(null, true))
        assertNull(AdminAccessPolicy.needsEnrollment(true, null))
        assertEquals(false, AdminAccessPolicy.needsEnrollment(true, true))
        assertEquals(true, AdminAccessPolicy.needsEnrollment(true, false))
        assertEquals(true, AdminAccessPolicy.needsEnrollment(false, true))
    }

    @Test fun phraseCodecFollowsBip39AndBindsTheSeedToServerAndOwner() {
        val words = OwnerPhraseWordlist.load(context)
        // The keys are 16-byte entropy patterns in hex, and the values are their published BIP-39
        // English phrases; each pair must round-trip both ways.
        val vectors = mapOf(
            "00".repeat(16) to "abandon ".repeat(11) + "about",
            "7f".repeat(16) to "legal winner thank year wave sausage worth useful legal winner thank yellow",
            "80".repeat(16) to "letter advice cage absurd amount doctor acoustic avoid letter advice cage above",
            "ff".repeat(16) to "zoo ".repeat(11) + "wrong",
        )
        vectors.forEach { (hex, phrase) ->
            val entropy = ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            assertEquals(phrase, OwnerPhraseCodec.fromEntropy(entropy, words))
            assertArrayEquals(entropy, OwnerPhraseCodec.toEntropy(phrase, words))
        }
        val generated = OwnerPhraseCodec.generate(words)
        assertEquals(12, generated.split(' ').size)
        assertEquals(generated, OwnerPhraseCodec.fromEntropy(OwnerPhraseCodec.toEntropy(generated, words), words))
        // Twelve "abandon" fails the checksum, eleven words is the wrong count, and "qwerty" is
        // not in the wordlist.
        listOf("abandon ".repeat(12).trim(), "abandon ".repeat(10) + "about", "abandon ".repeat(11) + "qwerty").forEach { bad ->
            assertThrows(bad, Exception::class.java) { OwnerPhraseCodec.toEntropy(bad, words) }
        }
        // The same entropy with the wordlist reversed is refused, and so is a 15-byte entropy,
        // because only 16 bytes give twelve words.
        assertThrows(IllegalArgumentException::class.java) { OwnerPhraseCodec.fromEntropy(ByteArray(16), words.reversed()) }
        assertThrows(IllegalArgumentException::class.java) { OwnerPhraseCodec.fromEntropy(ByteArray(15), words) }

        val server = "11111111-2222-3333-4444-555555555555"
        val owner = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee"
        val seed = OwnerPhraseCodec.deriveEd25519Seed(generated, words, server, owner)
        assertEquals(32, seed.size)
        // Leading spaces, upper case and repeated spaces all produce the same 32-byte seed, so the
        // phrase is normalised before derivation.
        assertArrayEquals(seed, OwnerPhraseCodec.deriveEd25519Seed("  " + generated.uppercase().replace(" ", "   "), words, server, owner))
        // Putting the server id in place of the owner id changes the seed, which binds the seed to
        // the owner as well as the server.
        assertFalse(seed.contentEquals(OwnerPhraseCodec.deriveEd25519Seed(generated, words, server, server)))
        // A server value that is not UUID-shaped, such as "srv", is refused.
        assertThrows(IllegalArgumentException::class.java) { OwnerPhraseCodec.deriveEd25519Seed(generated, words, "srv", owner) }
    }
}
