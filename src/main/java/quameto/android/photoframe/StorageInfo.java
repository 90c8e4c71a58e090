package quameto.android.photoframe;

/**
 * One entry of SDSelector's list. The number is -1 for the non-removable default storage, counts
 * from 1 for removable ones and is 0 for the DCIM folder, which has itsFolder set.
 */
public class StorageInfo {
	public final String path;
	public final boolean readonly;
	public final int number;
	public final boolean itsFolder;

	public StorageInfo(String path, boolean readonly, boolean removable, int number, boolean itsFolder) {
		this.path = path;
		this.readonly = readonly;
		this.number = number;
		this.itsFolder = itsFolder;
	}

	public String getDisplayName() {
		StringBuilder res = new StringBuilder();
		// The DCIM label wins over the number. Storage 2 read only gives "SD card 2 (read only)".
		if (itsFolder)
			res.append("DCIM");
		else if (number == -1)
			res.append("Internal storage");
		else
			res.append("SD card ").append(number);
		if (readonly)
			res.append(" (read only)");
		return res.toString();
	}
}
