/*
 * Hands the verified update APK to Android's installer as a read-only content:// URI, since a
 * file:// URI may not leave the app. It serves that one cache file and nothing else.
 */
package app.solsano.messenger.update

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves only the one update APK, read-only; query answers with no cursor, and insert, update and
 * delete throw.
 */
class UpdateApkProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * A request is served only in mode "r" and only for the exact URI built by uri(context);
     * anything else, or a missing context, throws FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val context = context ?: throw FileNotFoundException()
        if (mode != "r" || uri != uri(context)) throw FileNotFoundException("Not the update APK")
        return ParcelFileDescriptor.open(file(context), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Every URI reports the APK type, the same type downloadAndInstall sets on its installer
     * intent.
     */
    override fun getType(uri: Uri) = "application/vnd.android.package-archive"
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()

    companion object {
        // downloadAndInstall writes into file() and hands uri() to the installer, so both must
        // name the same cache file.
        fun file(context: Context) = File(context.applicationContext.cacheDir, "updates/update.apk")
        // The authority is the package name plus ".updates".
        fun uri(context: Context): Uri = Uri.parse("content://${context.packageName}.updates/update.apk")
    }
}
