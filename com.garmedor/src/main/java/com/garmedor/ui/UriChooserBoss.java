package com.garmedor.ui;

import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds the side choosers of a comparison view, one per role.
 */
public class UriChooserBoss {

	private final Map<Role, UriChooser> choosers = new EnumMap<>(Role.class);

	/**
	 * Makes the choosers of every role through the view.
	 */
	UriChooserBoss(DeltaView view) {
		for (Role role : Role.values())
			choosers.put(role, view.createUriChooser(view, role));
	}

	/**
	 * @return the chooser of the side
	 */
	public UriChooser uriChooser(Role role) {
		return choosers.get(role);
	}

	/**
	 * Shows the sides of the document.
	 */
	void update(IDeltaDoc dDoc) {
		for (Map.Entry<Role, UriChooser> entry : choosers.entrySet()) {
			UriInfo uriInfo = dDoc != null ? dDoc.uriInfo(entry.getKey()) : null;
			UriChooser chooser = entry.getValue();
			if (chooser != null && !chooser.isDisposed()) {
				chooser.updateUriInfo(uriInfo, true, false, false);
				chooser.updateHint();
			}
		}
	}

	/**
	 * @return the height the choosers of the roles need
	 */
	int computeHeight(Set<Role> roles) {
		int height = 0;
		for (Role role : roles) {
			UriChooser chooser = choosers.get(role);
			if (chooser != null && !chooser.isDisposed())
				height = Math.max(height, chooser.computeSize(-1, -1).y);
		}
		return height;
	}

	void dispose() {
		for (UriChooser chooser : choosers.values())
			if (chooser != null && !chooser.isDisposed())
				chooser.dispose();
		choosers.clear();
	}
}
