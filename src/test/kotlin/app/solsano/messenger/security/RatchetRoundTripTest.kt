/*
 * Checks the ratchet rules between two parties in plain JUnit, without Android: a v3 and a v4
 * session built by initiator and responder read each other's messages both ways, keys passed over
 * by a gap open late messages (out-of-order delivery), and a changed AAD is refused.
 */
package app.solsano.messenger.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * This runs in plain JUnit. Each test gets a new instance and so new P-256 key pairs.
 */
class RatchetRoundTripTest {
    private val aliceIdentity = CryptoPrimitives.generateP256()
    private val bobIdentity = CryptoPrimitives.generateP256()
    private val bobSignedPreKey = CryptoPrimitives.generateP256()
    /**
     * Only the v4 session uses the one-time pre-key; the v3 test passes null on both sides.
     */
    private val bobOneTime = CryptoPrimitives.generateP256()
    /**
     * One ephemeral pair serves both sides: the initiator uses its private half and the responder
     * gets only its public half.
     */
    private val ephemeral = CryptoPrimitives.generateP256()

    /**
     * Returns Alice as initiator and Bob as responder, built from matching key halves under
     * session id "s4". Both start from one shared secret.
     */
    private fun v4Pair(): Pair<RatchetV4State, RatchetV4State> = RatchetEngineV4.initiatorState(
        localIdentityPrivateB64 = aliceIdentity.privateB64,
        ephemeralPrivateB64 = ephemeral.privateB64,
        localEphemeralPublicB64 = ephemeral.publicB64,
        remoteIdentityPublicB64 = bobIdentity.publicB64,
        remoteSignedPreKeyPublicB64 = bobSignedPreKey.publicB64,
        remoteOneTimePreKeyPublicB64 = bobOneTime.publicB64,
        sessionId = "s4"
    ) to RatchetEngineV4.responderState(
        localIdentityPrivateB64 = bobIdentity.privateB64,
        localSignedPreKeyPrivateB64 = bobSignedPreKey.privateB64,
        localSignedPreKeyPublicB64 = bobSignedPreKey.publicB64,
        localOneTimePreKeyPrivateB64 = bobOneTime.privateB64,
        remoteIdentityPublicB64 = aliceIdentity.publicB64,
        remoteEphemeralPublicB64 = ephemeral.publicB64,
        sessionId = "s4"
    )

    /** Sends as MessageCryptoCoordinator does: pending send ratchet first, then encrypt. */
    private fun send4(state: RatchetV4State, text: String): Pair<RatchetEngineV4.Step, RatchetV4State> {
        // The pending send ratchet has to run before encrypt. The caller must keep the returned
        // state, or the next send repeats a message key.
        val sendState = RatchetEngineV4.performPendingSendRatchet(state)
        return RatchetEngineV4.encrypt(sendState, text, "aad").let { it to it.state }
    }

    /** Receives as MessageCryptoCoordinator does when the sender's ratchet key changed. */
    private fun receive4(state: RatchetV4State, step: RatchetEngineV4.Step): RatchetEngineV4.ReceiveStep {
        var st = state
        // If the sender's ratchet key differs from the one the receiver has recorded, the sender
        // has turned. skipTo first keeps the keys of the old chain up to previousSendCount, and
        // then receiveRatchet starts the new chain.
        if (step.state.localRatchetPublicB64 != st.remoteRatchetPublicB64) {
            st = RatchetEngineV4.receiveRatchet(RatchetEngineV4.skipTo(st, step.state.previousSendCount).state, step.state.localRatchetPublicB64)
        }
        // decryptWithGap also handles gaps inside the current chain, and returns the plaintext,
        // the new state and the skipped keys.
        return RatchetEngineV4.decryptWithGap(st, step.ciphertext, "aad")
    }

    @Test fun v3RoundTripBothWays() {
        var alice = RatchetEngine.initiatorState(
            localIdentityPrivateB64 = aliceIdentity.privateB64,
            ephemeralPrivateB64 = ephemeral.privateB64,
            localEphemeralPublicB64 = ephemeral.publicB64,
            remoteIdentityPublicB64 = bobIdentity.publicB64,
            remoteSignedPreKeyPublicB64 = bobSignedPreKey.publicB64,
            remoteOneTimePreKeyPublicB64 = null,
        )
        var bob = RatchetEngine.responderState(
            localIdentityPrivateB64 = bobIdentity.privateB64,
            localSignedPreKeyPrivateB64 = bobSignedPreKey.privateB64,
            localSignedPreKeyPublicB64 = bobSignedPreKey.publicB64,
            localOneTimePreKeyPrivateB64 = null,
            remoteIdentityPublicB64 = aliceIdentity.publicB64,
            remoteEphemeralPublicB64 = ephemeral.publicB64,
        )
        // No pending send ratchet is run in v3. Each side stores the state returned by every
        // encrypt and decrypt, and two rounds are made in each direction.
        repeat(2) { i ->
            val out = RatchetEngine.encrypt(alice, "привет $i", "aad").also { alice = it.state }
            assertEquals("привет $i", RatchetEngine.decryptWithGap(bob, out.ciphertext, "aad").also { bob = it.state }.plaintext)
            val back = RatchetEngine.encrypt(bob, "ответ $i", "aad").also { bob = it.state }
            assertEquals("ответ $i", RatchetEngine.decryptWithGap(alice, back.ciphertext, "aad").also { alice = it.state }.plaintext)
        }
    }

    @Test fun v4RoundTripThroughRatchetTurns() {
        var (alice, bob) = v4Pair()
        // Every reply changes the sender's ratchet key, so each round goes through receive4's
        // ratchet branch on both sides.
        repeat(3) { i ->
            val (out, a) = send4(alice, "a$i"); alice = a
            assertEquals("a$i", receive4(bob, out).also { bob = it.state }.plaintext)
            val (back, b) = send4(bob, "b$i"); bob = b
            assertEquals("b$i", receive4(alice, back).also { alice = it.state }.plaintext)
        }
    }

    @Test fun v4SkippedKeysOpenLateMessagesAndWrongAadIsRefused() {
        var (alice, bob) = v4Pair()
        // Three messages are sent in a row on one chain and none is delivered yet.
        val sent = (0..2).map { i -> send4(alice, "m$i").also { alice = it.second }.first }
        val step = receive4(bob, sent[2])
        assertEquals("m2", step.plaintext)
        // Reading m2 first leaves the keys for indices 0 and 1 in skipped, as pairs of index and
        // key.
        assertEquals(listOf(0, 1), step.skipped.map { it.first })
        val late = step.skipped.toMap()
        for (i in listOf(1, 0)) {
            // decryptWithMessageKey takes only the text after the first ':' of the ciphertext.
            val body = sent[i].ciphertext.substringAfter(':')
            assertEquals("m$i", RatchetEngineV4.decryptWithMessageKey(late.getValue(i), body, "aad"))
            assertTrue(runCatching { RatchetEngineV4.decryptWithMessageKey(late.getValue(i), body, "other") }.isFailure)
        }
        // A message sent before a ratchet turn and delivered after it is kept by skipTo up to
        // previous_send_count.
        bob = step.state
        // "lost" is sent as the fourth message of Alice's first chain and never reaches Bob.
        val lost = send4(alice, "lost").also { alice = it.second }.first
        val (reply, b) = send4(bob, "r"); bob = b
        // Alice receives Bob's reply and turns her ratchet, so her next message starts a new
        // chain.
        alice = receive4(alice, reply).state
        val next = send4(alice, "next").first
        // Alice's old chain holds m0, m1, m2 and lost, and Bob has read up to m2, so skipTo yields
        // exactly one key: the key for lost. bob itself is not replaced, so receive4 repeats this
        // skip internally.
        val turned = RatchetEngineV4.skipTo(bob, next.state.previousSendCount)
        assertEquals("next", receive4(bob, next).plaintext)
        assertEquals("lost", RatchetEngineV4.decryptWithMessageKey(turned.skipped.single().second, lost.ciphertext.substringAfter(':'), "aad"))
    }
}
