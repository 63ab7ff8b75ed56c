package com.garmedor.ui;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The chooser of a side of a comparison view: a field with the side's location, taken by typing
 * it (Enter) or from the chooser's actions; a new location compares the view anew.
 */
public class UriChooser extends Composite {

	/** The side the chooser is for. */
	protected final Role role;
	/** The view whose side it chooses. */
	protected final DeltaView view;

	private final Text text;
	private final LocalResourceManager resources;
	private UriInfo uriInfo = new UriInfo(""); //$NON-NLS-1$

	public UriChooser(Composite parent, int style, Role role, DeltaView view) {
		super(parent, style);
		this.role = role;
		this.view = view;
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 2;
		gl.marginHeight = 2;
		gl.horizontalSpacing = 2;
		setLayout(gl);

		text = new Text(this, SWT.BORDER | SWT.SINGLE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.setMessage(role.getDisplayName(view.isThreeWay()));
		text.addListener(SWT.DefaultSelection, e -> textEntered(text.getText().trim()));

		ToolBar toolBar = new ToolBar(this, SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		resources = new LocalResourceManager(JFaceResources.getResources(), toolBar);
		for (IAction action : actions()) {
			if (action != null)
				addToolItem(toolBar, action);
		}
		toolBar.setVisible(toolBar.getItemCount() > 0);
		((GridData)toolBar.getLayoutData()).exclude = toolBar.getItemCount() == 0;
	}

	/**
	 * Adds a button for the action; the action acts on the side of the focused chooser, so a
	 * press focuses this one first.
	 */
	private void addToolItem(final ToolBar toolBar, final IAction action) {
		final boolean dropDown = action.getStyle() == IAction.AS_DROP_DOWN_MENU && action.getMenuCreator() != null;
		final ToolItem item = new ToolItem(toolBar, dropDown ? SWT.DROP_DOWN : SWT.PUSH);
		final IPropertyChangeListener onAction = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				if (item.isDisposed())
					return;
				if (Display.getCurrent() == null) {
					item.getDisplay().asyncExec(() -> propertyChange(event));
					return;
				}
				updateToolItem(item, action);
			}
		};
		updateToolItem(item, action);
		action.addPropertyChangeListener(onAction);
		item.addListener(SWT.Dispose, e -> action.removePropertyChangeListener(onAction));
		item.addListener(SWT.Selection, event -> {
			text.setFocus();
			if (dropDown && event.detail == SWT.ARROW) {
				Menu menu = action.getMenuCreator().getMenu(toolBar);
				if (menu != null) {
					Rectangle rc = item.getBounds();
					menu.setLocation(toolBar.toDisplay(rc.x, rc.y + rc.height));
					menu.setVisible(true);
				}
			} else if (action.isEnabled())
				action.runWithEvent(event);
		});
	}

	private void updateToolItem(ToolItem item, IAction action) {
		if (item.isDisposed())
			return;
		ImageDescriptor image = action.getImageDescriptor();
		String label = action.getText() != null ? action.getText().replace("&", "") : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		item.setImage(image != null ? resources.create(image) : null);
		item.setText(image == null ? label : ""); //$NON-NLS-1$
		item.setToolTipText(action.getToolTipText() != null ? action.getToolTipText() : label);
		item.setEnabled(action.isEnabled());
	}

	/**
	 * @return the actions offered beside the field; none by default
	 */
	protected List<IAction> actions() {
		return Collections.emptyList();
	}

	/**
	 * The user entered a location in the field.
	 */
	protected void textEntered(String uri) {
		if (!uri.equals(uriInfo.uri()))
			updateUriInfo(new UriInfo(uri), false, false, false);
	}

	/**
	 * @return the text of the field
	 */
	public String getText() {
		return text.getText();
	}

	/**
	 * @return the location of the side
	 */
	public UriInfo uriInfo() {
		return uriInfo;
	}

	/**
	 * Sets the location of the side.
	 * @param uriInfo the new location
	 * @param silent whether only to show it, without comparing the view anew
	 * @param keepText whether to leave the field's text as it is
	 * @param focus whether to focus the field
	 */
	public void updateUriInfo(UriInfo uriInfo, boolean silent, boolean keepText, boolean focus) {
		this.uriInfo = uriInfo != null ? uriInfo : new UriInfo(""); //$NON-NLS-1$
		if (!keepText && !text.isDisposed())
			text.setText(this.uriInfo.uri() != null ? this.uriInfo.uri() : ""); //$NON-NLS-1$
		if (focus && !text.isDisposed())
			text.setFocus();
		if (!silent)
			view.uriChosen(role, this.uriInfo);
	}

	/**
	 * Follows the number of sides of the view in the field's hint.
	 */
	void updateHint() {
		if (!text.isDisposed())
			text.setMessage(role.getDisplayName(view.isThreeWay()));
	}

	/**
	 * @return what handles files dropped for this side, <code>null</code> when the side takes none
	 */
	public DropTargetListener dropTargetListener() {
		return null;
	}

	@Override
	public boolean isFocusControl() {
		return !text.isDisposed() && text.isFocusControl();
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}
}
