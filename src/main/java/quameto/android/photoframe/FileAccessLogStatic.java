/*
 * Holds one process-wide message string that FileModificationService resets to empty.
 */
package quameto.android.photoframe;

public class FileAccessLogStatic {
	public static String accessLogMsg = "";
}
