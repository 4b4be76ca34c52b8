/*
 * A plain holder for one list entry: path, display name, whether it is a file, a type code, and
 * the checked and highlighted flags that lists toggle.
 */
package milarex.calculator.vault;

/**
 * One file or folder of the vault, as the lists show it.
 */
public class FileItem {

	public String path;
	public boolean isFile;
	public String name;
	public int type;
	public boolean checked;
	public boolean highlighted;

	/**
	 * checked and highlighted start false.
	 */
	public FileItem(String path, boolean isFile, String name, boolean isPreviewEnabled, int type) {
		this.path = path;
		this.isFile = isFile;
		this.name = name;
		this.type = type;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
