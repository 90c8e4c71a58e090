package quameto.android.photoframe;

/**
 * Constants for the whole app: debug and crash report switches, the crash report mail address,
 * subject, body and storage folder, the lite mode flag, the panel show time and WebDav presets.
 * LITE is not final, so it can change at run time; Alarm reads it before each schedule.
 */
public final class D {
    //Активация отладочных сообщений (не использовать в приложении)
    public static final boolean DEBUG = false;

    //Crash Report
    public static final boolean CRASH_REPORT = true;

    public static final String CrashReport_MailAdress = "support@vendor.example";
    public static final String CrashReport_MailSubject = "PhotoFrame Crash Report";
    public static final String CrashReport_MailBody = "Android Crash Report. ";
    public static final String CrashReport_SD_path = "/PhotoFrameCrashReport/";

    // Lite mode
    public static boolean LITE = true;

    //Delay
    public static final int panelShowTime = 5;

    //WebDav
    public static final String[] WebDavNames = {
			"4shared.com",
			"Box.com",
			"Google Drive",
			"Yandex.Disk",
			"Custom"
			};

	/**
	 * Matches WebDavNames by index; the last entry gives only a scheme, for a user-entered server.
	 */
	public static final String[] WebDavURLs = {
			"https://webdav.4shared.com/",
			"https://www.box.com/dav/",
			"https://dav-pocket.appspot.com/docso/",
			"https://webdav.yandex.ru/",
			"https://"
			};

	public static final String MarketURL = "http://ext.vendor.example/market?id=com.igcmobile.android.photoframepro";


}
