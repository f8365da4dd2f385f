/*
 * Stand-in for androidx.activity.result.contract.ActivityResultContract (Google's repository only):
 * the input and output types of one system screen. Java, as the activity library once was, so
 * Kotlin callers see the output as a platform type.
 */
package androidx.activity.result.contract;

public abstract class ActivityResultContract<I, O> {
}
