/*
 * Sorts a scanned enrollment QR string into an EnrollmentQrKind. It tests fixed prefixes in a set
 * order, then falls back to a structural JWT check for create-server codes. The first matching
 * prefix wins: legacy recovery first, then device replacement, then the three invitation forms.
 * classifyInvitationQr is an alias that returns the same result.
 */
package app.solsano.messenger.ui

import com.google.gson.JsonParser
import java.util.Base64
import kotlin.text.Charsets

/**
 * Fail-closed QR classification: anything not recognised is [EnrollmentQrKind.INVALID].
 */
fun classifyEnrollmentQr(raw: String): EnrollmentQrKind {
    val token = raw.trim()
    // Empty input after trimming, or more than 8192 characters, is rejected before any prefix or
    // JSON work; exactly 8192 still passes.
    if (token.isEmpty() || token.length > 8192) {
        return EnrollmentQrKind.INVALID
    }

    if (token.startsWith("solsano-owner-recovery:")) {
        return EnrollmentQrKind.UNSUPPORTED_LEGACY
    }

    // Device replacement QR.
    if (token.startsWith("solsano-replace:") || token.startsWith("solsano-v2:device_replace:")) {
        return EnrollmentQrKind.DEVICE_REPLACE
    }

    // Server invitation QR; the token is opaque here.
    if (
        token.startsWith("solsano-v2:member_invite:") ||
        token.startsWith("solsano-v2:admin_invite:") ||
        token.startsWith("solsano-v2:invite:")
    ) {
        return EnrollmentQrKind.INVITATION
    }

    return if (looksLikeEngineServiceQr(token)) {
        EnrollmentQrKind.CREATE_SERVER
    } else {
        EnrollmentQrKind.INVALID
    }
}

/**
 * Structural check of a create-server JWT: three base64url parts, HS256 header and
 * the required non-blank payload claims. The signature is not verified here.
 */
private fun looksLikeEngineServiceQr(token: String): Boolean {
    return try {
        val parts = token.split('.')
        // A JWT must split into exactly three dot-separated parts, so "a.b", or a token with an
        // empty or over-6000-character segment, fails here.
        if (parts.size != 3 || parts.any { it.isBlank() || it.length > 6000 }) {
            return false
        }
        // Only unpadded base64url characters are allowed, so a segment ending in '=' fails before
        // decoding.
        if (!parts.all { Regex("[A-Za-z0-9_-]+").matches(it) }) return false
        // asJsonObject throws when the decoded text is JSON but not an object; the catch below
        // turns that into false.
        val header = JsonParser.parseString(
            String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8)
        ).asJsonObject
        val payload = JsonParser.parseString(
            String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
        ).asJsonObject
        // Every claim must be a string; aud must match exactly, and the three ids must be present
        // and non-blank.
        header.get("alg")?.asString == "HS256" &&
            payload.get("aud")?.asString == "sconnect-create-server" &&
            !payload.get("jti")?.asString.isNullOrBlank() &&
            !payload.get("provision_request_id")?.asString.isNullOrBlank() &&
            !payload.get("provision_token")?.asString.isNullOrBlank()
    } catch (_: Exception) {
        // Any decode or JSON error, including a claim that is not a string, gives false instead of
        // propagating.
        false
    }
}

fun classifyInvitationQr(raw: String): EnrollmentQrKind = classifyEnrollmentQr(raw)
