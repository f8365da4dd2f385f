/*
 * Accepts update URLs only when they use https on the fixed host with the default port. They must
 * have no user info, query, fragment, percent escapes, backslashes, empty segments or dot
 * segments. The manifest must be exactly /android/update.json; an APK must be one file name ending
 * in lowercase .apk directly under /android/.
 */
package app.solsano.messenger.update

import java.net.URI

object UpdateUrlPolicy {
    const val UPDATE_JSON_URL = "https://updates.example/android/update.json"

    fun isAllowedManifest(url: String): Boolean = safePath(url) == "/android/update.json"

    fun isAllowedApk(url: String): Boolean {
        val path = safePath(url) ?: return false
        // "/android/app-1.apk" leaves "app-1.apk" and passes; "/android/sub/x.apk" keeps a slash
        // and fails.
        val fileName = path.removePrefix("/android/")
        return fileName.isNotBlank() &&
            !fileName.contains('/') &&
            fileName.endsWith(".apk", ignoreCase = false)
    }

    // Returns the raw path only for plain https URLs on the update host under /android/ with no traversal tricks.
    private fun safePath(rawUrl: String): String? {
        // Malformed URIs throw, and are turned into a rejection.
        val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return null
        if (uri.scheme != "https" || uri.host != "updates.example") return null
        // -1 means no explicit port.
        if (uri.port != -1 && uri.port != 443) return null
        if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return null
        val path = uri.rawPath ?: return null
        // Rejecting '%' keeps encoded dots or slashes from slipping past the segment check.
        if (!path.startsWith("/android/") || '%' in path || '\\' in path || "//" in path) return null
        if (path.split('/').any { it == "." || it == ".." }) return null
        return path
    }
}
