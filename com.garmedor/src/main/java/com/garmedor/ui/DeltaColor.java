package com.garmedor.ui;

import com.garmedor.DeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * The colours of differences: the kinds' colours come from the theme (the JFace colour registry
 * keys {@link #ADDITION}, {@link #DELETION}, {@link #CHANGE}), else from {@link SemanticDefaults},
 * and are blended with the list background. One instance per device holds the colours made.
 */
public class DeltaColor {

	public static final String ADDITION = "com.garmedor.ui.deltaColor.addition"; //$NON-NLS-1$
	public static final String DELETION = "com.garmedor.ui.deltaColor.deletion"; //$NON-NLS-1$
	public static final String CHANGE = "com.garmedor.ui.deltaColor.change"; //$NON-NLS-1$

	private static final Map<Device, DeltaColor> INSTANCES = new HashMap<>();

	private final Device device;
	private final Map<RGB, Color> colors = new HashMap<>();
	private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<>();
	private final IPropertyChangeListener onRegistry = this::registryChanged;

	private DeltaColor(Device device) {
		this.device = device;
		JFaceResources.getColorRegistry().addListener(onRegistry);
	}

	/**
	 * @return the shared instance for the device
	 */
	public static DeltaColor forDevice(Device device) {
		synchronized (INSTANCES) {
			DeltaColor dColor = INSTANCES.get(device);
			if (dColor == null) {
				dColor = new DeltaColor(device);
				INSTANCES.put(device, dColor);
				if (device instanceof Display) {
					final DeltaColor created = dColor;
					((Display)device).disposeExec(() -> created.dispose());
				}
			}
			return dColor;
		}
	}

	private void dispose() {
		synchronized (INSTANCES) {
			INSTANCES.remove(device);
		}
		JFaceResources.getColorRegistry().removeListener(onRegistry);
		colors.clear();
		listeners.clear();
	}

	/**
	 * Tells the listeners when the theme changed one of the colours of differences.
	 */
	public void addListener(IPropertyChangeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IPropertyChangeListener listener) {
		listeners.remove(listener);
	}

	private void registryChanged(PropertyChangeEvent event) {
		String key = event.getProperty();
		if (!ADDITION.equals(key) && !DELETION.equals(key) && !CHANGE.equals(key))
			return;
		for (IPropertyChangeListener listener : listeners)
			listener.propertyChange(new PropertyChangeEvent(this, key, event.getOldValue(), event.getNewValue()));
	}

	/**
	 * @return the colour of the RGB for this device, made once
	 */
	public Color colorFromRgb(RGB rgb) {
		if (rgb == null)
			return null;
		synchronized (colors) {
			Color color = colors.get(rgb);
			if (color == null) {
				color = new Color(device, rgb);
				colors.put(rgb, color);
			}
			return color;
		}
	}

	/**
	 * @return a darker colour for the outline of something painted in the background colour
	 */
	public Color borderColorFromBgColor(Color bg) {
		if (bg == null)
			return null;
		return colorFromRgb(darken(bg.getRGB(), 0.35));
	}

	/**
	 * @return the theme's colour of additions, <code>null</code> when the theme defines none
	 */
	public static RGB rawAdditionRgb() {
		return themeRgb(ADDITION);
	}

	/**
	 * @return the theme's colour of deletions, <code>null</code> when the theme defines none
	 */
	public static RGB rawDeletionRgb() {
		return themeRgb(DELETION);
	}

	/**
	 * @return the theme's colour of changes, <code>null</code> when the theme defines none
	 */
	public static RGB rawChangeRgb() {
		return themeRgb(CHANGE);
	}

	private static RGB themeRgb(String key) {
		ColorRegistry registry = JFaceResources.getColorRegistry();
		return registry.hasValueFor(key) ? registry.getRGB(key) : null;
	}

	/**
	 * @return the background colour of lists
	 */
	public static Color getListBackgroundSystemColor() {
		return display().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
	}

	/**
	 * The colour a difference is painted with on the side of a role.
	 * @param node the difference
	 * @param part the part painted
	 * @param role the side
	 * @param selected whether the difference is selected
	 * @return the colour, <code>null</code> for a node without difference
	 */
	public static RGB getColor(IDiffNode node, DeltaPart part, Role role, boolean selected) {
		if (node == null || node.isSame())
			return null;
		RGB kindRgb = kindRgb(node);
		switch (part) {
		case FG:
			return kindRgb;
		case BORDER:
			return darken(kindRgb, 0.35);
		case BG:
		default:
			RGB bg = getListBackgroundSystemColor().getRGB();
			// The side without the element is painted lighter than the side that has it.
			double weight = selected ? 0.55 : DeltaModel.isNullElement(node.getElement(role)) ? 0.12 : 0.25;
			return blend(kindRgb, bg, weight);
		}
	}

	private static RGB kindRgb(IDiffNode node) {
		if (node.isAdded())
			return nonNull(rawAdditionRgb(), SemanticDefaults.LIGHT_ADDITION);
		if (node.isDeleted())
			return nonNull(rawDeletionRgb(), SemanticDefaults.LIGHT_DELETION);
		return nonNull(rawChangeRgb(), SemanticDefaults.LIGHT_CHANGE);
	}

	private static RGB nonNull(RGB rgb, RGB fallback) {
		return rgb != null ? rgb : fallback;
	}

	/**
	 * @return <code>weight</code> parts of the first colour and the rest of the second
	 */
	static RGB blend(RGB rgb, RGB with, double weight) {
		return new RGB(
				(int)Math.round(rgb.red * weight + with.red * (1 - weight)),
				(int)Math.round(rgb.green * weight + with.green * (1 - weight)),
				(int)Math.round(rgb.blue * weight + with.blue * (1 - weight)));
	}

	private static RGB darken(RGB rgb, double amount) {
		return new RGB((int)(rgb.red * (1 - amount)), (int)(rgb.green * (1 - amount)), (int)(rgb.blue * (1 - amount)));
	}

	private static Display display() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}
}
