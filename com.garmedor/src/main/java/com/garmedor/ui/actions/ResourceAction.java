package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.internal.GarmeDorPlugin;
import com.norvabex.util.IDisposable;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * An action whose texts and image come from a resource bundle: the keys are a prefix followed by
 * <code>label</code>, <code>tooltip</code>, <code>description</code> and <code>image</code> (the
 * path of the image inside the plug-in the action belongs to). A <code>null</code> or empty prefix
 * is the simple name of the action's class followed by a dot.
 */
public class ResourceAction extends Action implements IDisposable {

	private final String pluginId;

	/**
	 * @param pluginId the plug-in holding the images the bundle names
	 * @param bundle the bundle of the texts
	 * @param prefix the prefix of the keys, <code>null</code> for the class name and a dot
	 * @param style the style of the action (<code>IAction.AS_PUSH_BUTTON</code> ...)
	 */
	public ResourceAction(String pluginId, ResourceBundle bundle, String prefix, int style) {
		this(pluginId, style);
		initialize(bundle, prefix, ""); //$NON-NLS-1$
	}

	/**
	 * Makes the action without its texts; the subclass calls {@link #initialize} once it is ready.
	 */
	ResourceAction(String pluginId, int style) {
		super(null, style);
		this.pluginId = pluginId;
	}

	/**
	 * Reads the texts and the image of the prefix, the prefix made from the class name where none
	 * is given.
	 */
	final void initialize(ResourceBundle bundle, String prefix, String suffix) {
		doInitialize(bundle, (prefix == null || prefix.isEmpty()) ? defaultPrefix() : prefix, suffix);
	}

	private String defaultPrefix() {
		Class<?> cls = getClass();
		// Anonymous subclasses have no simple name: their named superclass gives the prefix.
		while (cls.getSimpleName().isEmpty()) {
			cls = cls.getSuperclass();
		}
		return cls.getSimpleName() + '.';
	}

	/**
	 * Sets the label, tool tip, description and image from the bundle keys of the prefix; keys the
	 * bundle lacks leave the value unset.
	 *
	 * @param suffix appended to the label and the tool tip (e.g. the editions including the action)
	 */
	protected void doInitialize(ResourceBundle bundle, String prefix, String suffix) {
		String label = getString(bundle, prefix + "label", null); //$NON-NLS-1$
		if (label != null) {
			setText(label + suffix);
		}
		String tooltip = getString(bundle, prefix + "tooltip", null); //$NON-NLS-1$
		if (tooltip != null) {
			setToolTipText(tooltip + suffix);
		}
		String description = getString(bundle, prefix + "description", null); //$NON-NLS-1$
		if (description != null) {
			setDescription(description);
		}
		String image = getString(bundle, prefix + "image", null); //$NON-NLS-1$
		if (image != null) {
			setImageDescriptor(image);
		}
	}

	/**
	 * @return the value of the key in the bundle, the default when the bundle is <code>null</code>
	 *         or lacks the key
	 */
	protected static String getString(ResourceBundle bundle, String key, String defaultValue) {
		if (bundle == null || key == null) {
			return defaultValue;
		}
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return defaultValue;
		}
	}

	/**
	 * Sets the image at the path inside the action's plug-in; a <code>null</code> or empty path
	 * removes the image.
	 */
	public void setImageDescriptor(String path) {
		setImageDescriptor(path == null || path.isEmpty() ? null : ImageCache.getImageDescriptor(pluginId(), path));
	}

	/**
	 * Sets the disabled image at the path inside the action's plug-in; a <code>null</code> or empty
	 * path removes it.
	 */
	public void setDisabledImageDescriptor(String path) {
		setDisabledImageDescriptor(path == null || path.isEmpty() ? null : ImageCache.getImageDescriptor(pluginId(), path));
	}

	/**
	 * @return the id of the plug-in the class belongs to, the core's outside a running platform
	 */
	static String pluginIdOf(Class<?> cls) {
		Bundle bundle = FrameworkUtil.getBundle(cls);
		return bundle != null ? bundle.getSymbolicName() : GarmeDorPlugin.getPluginId();
	}

	/**
	 * @return the plug-in holding the action's images
	 */
	protected String pluginId() {
		return pluginId;
	}

	/**
	 * Lets go of what the action holds; nothing by default.
	 */
	@Override
	public void dispose() {
		// nothing held
	}
}
