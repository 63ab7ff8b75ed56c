/*
 * Builds the summary shown for a folder comparison. createItems first adds delta sub-items for
 * non-structure nodes, then walks every delta kind from DeltaUtil. For each kind it asks the model
 * for nodes of that overall kind and builds a per-role summary of file count, total file size and
 * folder count. Non-null summaries are chained with setNextSummary; role lists and columns depend
 * on the inherited threeWay flag.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.Delta;
import com.garmedor.DeltaUtil;
import com.garmedor.IStructElement;
import com.garmedor.Relation;
import com.garmedor.StructProperty;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDiffModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.ui.StructDiffSummary;
import com.garmedor.ui.DiffSummary;
import com.garmedor.ui.DiffSummaryItem;
import com.garmedor.ui.IDiffSummary;
import com.garmedor.ui.IDiffSummaryItem;
import com.norvabex.eclipse.util.SizeFormatter;
import com.norvabex.io.FileType;

import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * A summary of a folder diff.
 * 
 */
public class FolderDiffSummary extends StructDiffSummary {

	/**
	 * FILES and FOLDERS are both the summary's column headers and the keys under which item values
	 * are stored, so getValue below matches columns against them.
	 */
	private final static String FILES = StructMsg.FolderDiffSummary_files;
	private final static String FOLDERS = StructMsg.FolderDiffSummary_folders;

	public FolderDiffSummary(StructDiffModel diffModel) {
		super(diffModel);

		setTitle(StructMsg.FolderDiffSummary_title);
	}

	@SuppressWarnings("unchecked")
	private IDiffSummary createCountAndSizeSummary(Set<IDiffNode> nodes, Delta kind) {
		Set<Role> roles = (Set<Role>) Relation.roles(threeWay);
		IDiffSummaryItem items[] = new IDiffSummaryItem[roles.size()];

		// counter tracks how many slots of items are filled; only that prefix is added to the
		// summary.
		int counter = 0;
		for (Role role : roles) {
			IDiffSummaryItem item = createCountAndSizeSummaryItem(role, nodes, kind);
			if (item != null) {
				items[counter++] = item;
			}
		}

		DiffSummary sum = null;
		// With no roles no items are made, so null is returned and createItems chains nothing for
		// this kind.
		if (counter > 0) {
			sum = new DiffSummary(new String[] { FILES, FOLDERS }, threeWay);

			for (int i = 0; i < counter; i++) {
				sum.addItem(items[i]);
			}
		}
		return sum;
	}

	private IDiffSummaryItem createCountAndSizeSummaryItem(Role role, Set<IDiffNode> nodes, Delta kind) {
		final DiffSummaryItem countItem;
		final DiffSummaryItem sizeItem;

		int count = 0;
		long size = 0;
		int foldercount = 0;

		// Only elements that are IResource are counted. For example, two files of 10 and 30 bytes
		// plus one folder give count 2, size 40 and foldercount 1.
		for (IDiffNode node : nodes) {
			IStructElement elem = node.getElement(role);

			if (elem instanceof IResource) {
				IResource file = (IResource) elem;
				FileType type = file.getType();

				if (type == FileType.FILE) {
					count++;
					size = size + file.getSize();
				} else if (type == FileType.FOLDER) {
					foldercount++;
				}
			}
		}

		countItem = new DiffSummaryItem();
		countItem.setName(StructMsg.FolderDiffSummary_count);
		countItem.setValue(FILES, count);
		countItem.setValue(FOLDERS, foldercount);

		sizeItem = new DiffSummaryItem();
		sizeItem.setName(StructProperty.SIZE.toString());
		// Size is stored for the FILES column only; folders carry no size.
		sizeItem.setValue(FILES, SizeFormatter.format(size, 2));

		return new DiffSummaryItem(role.getDisplayName(threeWay), new IDiffSummaryItem[] { countItem, sizeItem }) {
			@Override
			public Object getValue(String column) {
				// folders show only their count, files show count and total size
				if (FOLDERS.equals(column)) {
					return countItem.getValue(column);
				} else if (FILES.equals(column)) {
					// The FILES cell merges the file count and the formatted total size into one
					// message, so the separate sizeItem value is not shown on its own.
					return NLS.bind(StructMsg.FolderDiffSummary_countInSize, countItem.getValue(column),
							sizeItem.getValue(column));
				}
				return super.getValue(column);
			}
		};
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void createItems(StructDiffModel model) {
		createDeltaSubItems(StructMsg.FolderDiffSummary_files, model, new IDeltaItemFilter() {
			@Override
			public boolean matches(IDiffNode node) {
				// Only non-structure nodes feed the files delta sub-items.
				return !node.isStructure();
			}
		});

		for (Delta kind : (Set<Delta>) (Set) DeltaUtil.deltas()) {
			IDiffSummary sum = createCountAndSizeSummary(model.getDeltasOfOverallKind(kind), kind);

			if (sum != null) {
				setNextSummary(sum);
			}
		}
	}
}
