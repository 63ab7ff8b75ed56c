package com.garmedor.structure;

/**
 * The two-way folder synchronisations offered by the sync chooser: each has the id of its menu
 * action and the key prefix of that action's texts in the constructed message bundle.
 */
public enum Sync2WayOp {
	UPDATE_REF("com.garmedor.updateRef", "UpdateRefAction."), //$NON-NLS-1$ //$NON-NLS-2$
	UPDATE_ONE("com.garmedor.updateOne", "UpdateOneAction."), //$NON-NLS-1$ //$NON-NLS-2$
	UPDATE_BOTH("com.garmedor.updateBoth", "UpdateBothAction."), //$NON-NLS-1$ //$NON-NLS-2$
	MIRROR_TO_REF("com.garmedor.mirrorToRef", "MirrorToRefAction."), //$NON-NLS-1$ //$NON-NLS-2$
	MIRROR_TO_ONE("com.garmedor.mirrorToOne", "MirrorToOneAction."); //$NON-NLS-1$ //$NON-NLS-2$

	private final String actionId;
	private final String actionPrefix;

	private Sync2WayOp(String actionId, String actionPrefix) {
		this.actionId = actionId;
		this.actionPrefix = actionPrefix;
	}

	/**
	 * Returns the id of the menu action that chooses this operation.
	 */
	public String actionId() {
		return actionId;
	}

	/**
	 * Returns the key prefix of the action's label, tooltip, description and image.
	 */
	public String actionPrefix() {
		return actionPrefix;
	}

	/**
	 * Returns the operation whose menu action has the given id, or null for any other id.
	 */
	public static Sync2WayOp fromActionId(String actionId) {
		for (Sync2WayOp op : values()) {
			if (op.actionId.equals(actionId)) {
				return op;
			}
		}
		return null;
	}
}
