package com.garmedor;

/**
 * Paths of the core's images inside its bundle, for {@link ImageCache}. A plug-in's own constants
 * extend this class and build on its folders.
 */
public class ImageConst {

	/** The stop button (same path as {@link #STOP()}). */
	public static final String STOP = "icons/elcl16/stop.png"; //$NON-NLS-1$

	protected ImageConst() {
		// constants only
	}

	/**
	 * @return the folder of enabled local tool images
	 */
	public static String ELCL() {
		return "icons/elcl16/"; //$NON-NLS-1$
	}

	/**
	 * @return the folder of disabled local tool images
	 */
	public static String DLCL() {
		return "icons/dlcl16/"; //$NON-NLS-1$
	}

	/**
	 * @return the folder of overlay images
	 */
	public static String OVR() {
		return "icons/ovr16/"; //$NON-NLS-1$
	}

	public static String STOP() {
		return ELCL() + "stop.png"; //$NON-NLS-1$
	}

	public static String STOP_DL() {
		return DLCL() + "stop.png"; //$NON-NLS-1$
	}

	public static String SHOW_IN() {
		return ELCL() + "show-in.png"; //$NON-NLS-1$
	}

	public static String SHOW_IN_DL() {
		return DLCL() + "show-in.png"; //$NON-NLS-1$
	}

	public static String ADD_LEFT_OVR() {
		return OVR() + "add-left.png"; //$NON-NLS-1$
	}

	public static String ADD_RIGHT_OVR() {
		return OVR() + "add-right.png"; //$NON-NLS-1$
	}

	public static String REPLACE_LEFT_OVR() {
		return OVR() + "replace-left.png"; //$NON-NLS-1$
	}

	public static String REPLACE_RIGHT_OVR() {
		return OVR() + "replace-right.png"; //$NON-NLS-1$
	}

	public static String DELETE_OVR() {
		return OVR() + "delete.png"; //$NON-NLS-1$
	}

	public static String MERGE_CONFLICTS_OVR() {
		return OVR() + "merge-conflicts.png"; //$NON-NLS-1$
	}

	public static String MERGE_NON_CONFLICTS_OVR() {
		return OVR() + "merge-non-conflicts.png"; //$NON-NLS-1$
	}
}
