/*
 * Checks the update manifest and installs a newer APK. Both URLs must pass UpdateUrlPolicy and no
 * redirect is followed, so nothing is fetched off the update host. The APK is downloaded to the
 * cache, its SHA-256 must equal the manifest's, and only then is Android's installer opened on it
 * through UpdateApkProvider. Without the right to request installs the user is sent to that setting.
 */
package app.solsano.messenger.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest

class AppUpdateManager(context: Context) {
    private val app = context.applicationContext
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()

    private fun get(url: String) = client.newCall(Request.Builder().url(url).build()).execute().also {
        if (!it.isSuccessful) { it.close(); throw IOException("Update HTTP ${it.code}") }
    }

    /** Null when the manifest offers no version above the installed one; failures throw. */
    suspend fun checkForUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        check(UpdateUrlPolicy.isAllowedManifest(UpdateUrlPolicy.UPDATE_JSON_URL))
        val json = JSONObject(get(UpdateUrlPolicy.UPDATE_JSON_URL).use { it.body!!.string() })
        // optString would turn a JSON null into the text "null".
        fun text(key: String) = if (json.isNull(key)) null else json.getString(key).ifBlank { null }
        val info = UpdateInfo(
            versionCode = json.getLong("versionCode"),
            versionName = json.getString("versionName"),
            apkUrl = json.getString("apkUrl"),
            sha256 = text("sha256"),
            mandatory = json.optBoolean("mandatory"),
            notes = text("notes"),
        )
        require(UpdateUrlPolicy.isAllowedApk(info.apkUrl)) { "Update APK URL refused" }
        val installed = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        info.takeIf { it.versionCode > installed }
    }

    suspend fun downloadAndInstall(activity: Activity, info: UpdateInfo): InstallResult {
        if (!UpdateUrlPolicy.isAllowedApk(info.apkUrl)) return InstallResult.Error("Адрес обновления отклонён.")
        // Without a published hash the APK could not be verified, so it is not installed.
        val expected = info.sha256?.lowercase()?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }
            ?: return InstallResult.Error("Обновление без контрольной суммы SHA-256 не устанавливается.")
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            return InstallResult.PermissionRequired
        }
        val verified = runCatching { withContext(Dispatchers.IO) { download(info.apkUrl, expected) } }
            .getOrElse { return InstallResult.Error("Не удалось загрузить обновление.") }
        if (!verified) return InstallResult.Error("Контрольная сумма APK не совпадает. Установка отменена.")
        activity.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(UpdateApkProvider.uri(activity), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return InstallResult.InstallerOpened
    }

    /** Streams the APK to the cache while hashing it; a mismatching file is deleted. */
    private fun download(url: String, expectedHex: String): Boolean {
        val file = UpdateApkProvider.file(app)
        file.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        get(url).use { response ->
            response.body!!.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        digest.update(buffer, 0, n)
                        out.write(buffer, 0, n)
                    }
                }
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!MessageDigest.isEqual(actual.toByteArray(), expectedHex.toByteArray())) {
            file.delete()
            return false
        }
        return true
    }
}
