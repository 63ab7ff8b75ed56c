package com.garmedor;

import com.garmedor.internal.GarmeDorPlugin;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

/**
 * The shared image registry: images loaded once from the bundle a plug-in id names, by their path
 * inside it, and disposed with the display. Use it on the UI thread.
 */
public final class ImageCache {

	private static ImageRegistry registry;

	private ImageCache() {
		// no instances
	}

	/**
	 * @return the shared registry; its keys are "pluginId/path"
	 */
	public static synchronized ImageRegistry getImageRegistry() {
		if (registry == null) {
			registry = new ImageRegistry(Display.getDefault());
		}
		return registry;
	}

	/**
	 * @return the image at {@code path} in the core bundle
	 */
	public static Image getImage(String path) {
		return getImage(GarmeDorPlugin.getPluginId(), path);
	}

	/**
	 * @return the image at {@code path} in the bundle {@code pluginId}; the missing-image picture
	 *         when there is no such image
	 */
	public static Image getImage(String pluginId, String path) {
		ImageRegistry reg = getImageRegistry();
		String key = register(reg, pluginId, path);
		return reg.get(key);
	}

	/**
	 * @return the descriptor of the image at {@code path} in the core bundle
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return getImageDescriptor(GarmeDorPlugin.getPluginId(), path);
	}

	/**
	 * @return the descriptor of the image at {@code path} in the bundle {@code pluginId}; the
	 *         missing-image descriptor when there is no such image
	 */
	public static ImageDescriptor getImageDescriptor(String pluginId, String path) {
		ImageRegistry reg = getImageRegistry();
		String key = register(reg, pluginId, path);
		return reg.getDescriptor(key);
	}

	private static synchronized String register(ImageRegistry reg, String pluginId, String path) {
		String key = pluginId + '/' + path;
		if (reg.getDescriptor(key) == null) {
			reg.put(key, createDescriptor(pluginId, path));
		}
		return key;
	}

	private static ImageDescriptor createDescriptor(String pluginId, String path) {
		Bundle bundle = Platform.getBundle(pluginId);
		URL url = bundle != null ? bundle.getEntry(path) : null;
		return url != null ? ImageDescriptor.createFromURL(url) : ImageDescriptor.getMissingImageDescriptor();
	}
}
