package com.garmedor.ui.actions;

import com.garmedor.Addon;
import com.garmedor.AddonInfoUtil;
import com.garmedor.Capability;

import java.util.EnumSet;
import java.util.ResourceBundle;

/**
 * An action that the licence check governs: it is licensed when the edition the program runs as
 * includes it (the editions given, or those of its capability). An unlicensed action carries the
 * suffix naming the editions that include it in its label and tool tip, stays disabled, and its
 * tool tip tells why.
 */
public class LicensedAction extends ResourceAction {

	/** The editions including the action; empty for no restriction. Unused with a capability. */
	private final EnumSet<Addon.Edition> availableIn;
	/** The capability the action needs, or <code>null</code>. */
	private final Capability capability;

	/**
	 * An action available in every edition.
	 */
	public LicensedAction(String pluginId, ResourceBundle bundle, String prefix, int style) {
		this(pluginId, bundle, prefix, style, EnumSet.noneOf(Addon.Edition.class));
	}

	/**
	 * @param availableIn the editions including the action; an empty set puts no restriction
	 */
	public LicensedAction(String pluginId, ResourceBundle bundle, String prefix, int style,
			EnumSet<Addon.Edition> availableIn) {
		super(pluginId, style);
		this.availableIn = EnumSet.copyOf(availableIn);
		this.capability = null;
		initialize(bundle, prefix, isLicensed() ? "" : getTextSuffix()); //$NON-NLS-1$
		setEnabled(isEnabled());
	}

	/**
	 * @param capability the capability the action needs
	 */
	public LicensedAction(String pluginId, ResourceBundle bundle, String prefix, int style, Capability capability) {
		super(pluginId, style);
		if (capability == null) {
			throw new NullPointerException("capability"); //$NON-NLS-1$
		}
		this.availableIn = EnumSet.noneOf(Addon.Edition.class);
		this.capability = capability;
		initialize(bundle, prefix, isLicensed() ? "" : getTextSuffix()); //$NON-NLS-1$
		setEnabled(isEnabled());
	}

	/**
	 * @return whether the edition the program runs as includes the action
	 */
	public boolean isLicensed() {
		return capability != null ? capability.isOffered() : AddonInfoUtil.isAvailable(availableIn);
	}

	/**
	 * @return the suffix naming the editions that include the action, e.g. " (Professional
	 *         edition)"; empty when no edition is named
	 */
	public String getTextSuffix() {
		return AddonInfoUtil.constructSuffix(capability != null ? capability.editions() : availableIn);
	}

	/**
	 * Enables the action only while it is licensed; an unlicensed action shows why in its tool tip.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		boolean licensed = isLicensed();
		super.setEnabled(enabled && licensed);
		if (!licensed && capability != null) {
			setToolTipText(capability.unavailableMessage());
		}
	}
}
