/*
 * Stand-in for androidx.activity.result.contract.ActivityResultContracts (Google's repository
 * only): the system screens the app opens. The answer comes from stubs.android.SystemScreens.
 */
package androidx.activity.result.contract;

import android.net.Uri;

public final class ActivityResultContracts {
    private ActivityResultContracts() {}

    /** The permission prompt: input a permission name, output whether it was granted. */
    public static final class RequestPermission extends ActivityResultContract<String, Boolean> {}

    /** The save dialog: input a suggested file name, output the chosen document or null. */
    public static class CreateDocument extends ActivityResultContract<String, Uri> {
        public final String mimeType;

        public CreateDocument(String mimeType) { this.mimeType = mimeType; }
    }

    /** The content picker: input a MIME filter, output the picked content or null. */
    public static class GetContent extends ActivityResultContract<String, Uri> {}

    /** The document picker: input the MIME types allowed, output the picked document or null. */
    public static class OpenDocument extends ActivityResultContract<String[], Uri> {}
}
