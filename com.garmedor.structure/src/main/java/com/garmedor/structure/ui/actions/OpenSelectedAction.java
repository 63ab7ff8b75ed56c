/*
 * Turns the nodes selected in the structure comparison into per-role uri triads and opens each
 * triad in a document view, either from the action or when a tree row gets default selection.
 * getSelectedUriInfoTriads pairs each selected node's resource on each role with the properties of
 * that role's input document, so the opened view keeps the comparison's settings. run caps how
 * many views open at once by a preference and reports the cap through the view's alerts. The same
 * listener instance is added to each role's tree in the constructor and removed in dispose, so
 * removal finds it.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.App;
import com.garmedor.IStructElement;
import com.garmedor.PrefKey;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.ui.StructAlerts;
import com.garmedor.structure.ui.StructDeltaView;
import com.norvabex.io.FileType;
import com.norvabex.io.VfsUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class OpenSelectedAction extends StructAction {
	
	/**
	 * Builds a uri-info triad for each selected node.
	 * @param sdView owner MVC view.
	 * @param firstOnly return first found triad only.
	 * @return Resource triad list.
	 */
	public static List<Map<Role, UriInfo>> getSelectedUriInfoTriads(StructDeltaView sdView, boolean firstOnly) {
		IStructDeltaModel sdModel = sdView.deltaModel();
		List<IDiffNode> selNodes = sdModel.getSelected();
		List<Map<Role, UriInfo>> selTriads = new ArrayList<>(selNodes.size());
		IDeltaDoc dDoc = sdView.getInput();
		// Each role's input document supplies the properties copied into the node's UriInfo; only
		// the uri and file type come from the node itself.
		Map<Role, IDoc> docTriad = dDoc.triad(0);
		Set<Role> roles = sdView.roles();
		for (IDiffNode node : selNodes) {
			Map<Role, UriInfo> uriTriad = new EnumMap<>(Role.class);
			int uriTriadCount = 0;
			for (Role role : roles) {
				IStructElement element = node.getElement(role);
				// A role whose element is not a resource, including a null element, keeps an empty
				// uri and UNKNOWN type, so the triad still has an entry for each role.
				String uri = "";
				FileType fType = FileType.UNKNOWN;
				if (element instanceof IResource) {
					IResource resource = (IResource) element;
					fType = resource.getType();
					// Only plain files are re-examined; a folder or other type keeps the type the
					// resource reports.
					if (fType == FileType.FILE) {
						// archives are opened as folders
						fType = VfsUtil.isArchiveExtension(resource.getExtension()) ? FileType.FOLDER : FileType.FILE;
					}
					uri = resource.getUri();
				}
				UriInfo uriInfo = docTriad.get(role).uriInfo();
				uriTriad.put(role, new UriInfo(uri, fType, uriInfo.properties()));
				uriTriadCount++;
			}
			// uriTriadCount counts visited roles, so a node is added whenever the view has at
			// least one role; with firstOnly the list then holds that single triad.
			if (uriTriadCount != 0) {
				selTriads.add(uriTriad);
				if (firstOnly) {
					return selTriads;
				}
			}
		}
		return selTriads;
	}
	
	/** Opens the selection on default selection in a tree. */
	private final Listener onSelection = new Listener() {
		@Override
		public void handleEvent(final Event event) {
			assert event.type == SWT.DefaultSelection;
			// activate action
			run();
		}
	};
	
	public OpenSelectedAction(StructDeltaView viewer, ResourceBundle bundle) {
		super(viewer, bundle);
		setId("com.garmedor.openSelected");
		installListeners(true);
	}
	
	@Override
	public void dispose() {
		installListeners(false);
		super.dispose();
	}
	
	private StructAlerts getAlerts() {
		return structView().controller().alerts();
	}
	
	private void installListeners(boolean install) {
		StructDeltaView sdView = structView();
		for (Role role : sdView.roles()) {
			Widget widget = sdView.treeView(role).tree();
			if (install) {
				widget.addListener(SWT.DefaultSelection, onSelection);
			}
			else {
				widget.removeListener(SWT.DefaultSelection, onSelection);
			}
		}
	}
	
	@Override
	public void run() {
		final StructDeltaView sdView = structView();
		List<Map<Role, UriInfo>> uriTriads = getSelectedUriInfoTriads(sdView, false);
		// With nothing selected no view opens and the limit alert is left as it is.
		if (uriTriads.isEmpty()) {
			return;
		}
		IDeltaDoc dDoc = sdView.getInput();
		IPreferenceStore prefs = sdView.preferences();
		// editor limit
		int editorLimit = prefs.getBoolean(PrefKey.D_MAX_FILE_WND_COUNT_ON.toString()) ?
			prefs.getInt(PrefKey.D_MAX_FILE_WND_COUNT.toString()) : 0;
		// limit not exceeded or disabled : remove editor-limit alert
		if (editorLimit <= 0 || uriTriads.size() <= editorLimit) {
			structView().getAlerts().showOpenFileLimit(false, 0);
		}
		// Example: a limit of 5 with 8 triads skips the clear above since 8 > 5, opens 5 views,
		// then on the sixth shows the alert with 5 and stops; with the preference off or a limit
		// of 0 all 8 open.
		int editorCount = 0;
		IViewBoss mvcBoss = App.instance().viewBoss();
		for (Map<Role, UriInfo> uriTriad : uriTriads) {
			if (editorLimit > 0 && editorCount >= editorLimit) {
				// show popup alert
				getAlerts().showOpenFileLimit(true, editorCount);
				break;
			}
			// Each triad opens in its own view with the delta document's filter id and its two- or
			// three-way mode.
			mvcBoss.createDocView(uriTriad, prefs, dDoc.getFiltersId(), dDoc.isThreeWay(), null, true, true);
			editorCount++;
		}
	}
}
