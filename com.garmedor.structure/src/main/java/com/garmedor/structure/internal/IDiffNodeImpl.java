/*
 * Extends the public diff node contract with what the internal structure model needs: adding
 * children, assigning per-role elements and comparators, setting expansion and selection state,
 * and walking to neighbouring nodes.
 */
package com.garmedor.structure.internal;

import com.garmedor.IStructElement;
import com.garmedor.differencer.range.ITextDeltaProvider;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.IStructComparator;
import com.garmedor.structure.IStructDeltaModelImpl;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

public interface IDiffNodeImpl extends IDiffNode {

	void addChild(IDiffNode node);
	
	ITextDeltaProvider createTextDeltaProvider(boolean createDoc, IPreferenceStore pStore) throws IOException;

	/**
	 * Narrows model() to IStructDeltaModelImpl, so every implementer must return the internal
	 * model type.
	 */
	@Override
	IStructDeltaModelImpl model();
	
	IDiffNode nextNode(IDiffNode node, boolean stopAtLeafsOnly);
	
	IDiffNode previousNode(IDiffNode node, boolean stopAtLeafsOnly);

	void setComparators(Map<Role, IStructComparator> stComparators);

	@Override
	void setElement(Role role, IStructElement element);

	void setElements(Map<Role, IStructElement> elements);
	
	void setExpandedImpl(boolean expanded);
	
	void setSelected(boolean selected, boolean fireEvent, boolean propagate);
	
}
