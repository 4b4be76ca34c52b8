/*
 * Holds item type codes and mutable static fields that screens assign and read directly. The
 * values live only as long as the process, and each reader depends on some earlier screen having
 * set them.
 */
package milarex.core.data;

/**
 * State shared by the calculator, the vault and its adapters.
 */
public class AppConstants {

	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_FOLDER = 3;

	/** The vault root, files/locker1762. */
	public static String lockerPath;
	/** The vault folder that is open now. */
	public static String currentPath;
	public static String externalPath;
	/** The folder that unhidden items are moved out to. */
	public static String exportPath;
	/**
	 * Screen and icon sizes stay 0 until some screen assigns them, so readers must run after that
	 * point.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int listIconSize;
	public static int gridIconSize;
}
