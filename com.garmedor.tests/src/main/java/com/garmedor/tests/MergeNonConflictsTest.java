package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.Capability;
import com.garmedor.PrefKey;
import com.garmedor.SyncOpInfo;
import com.garmedor.differencer.range.ITextDeltaProvider;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.internal.IDiffNodeImpl;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.internal.ui.dialogs.SyncNonConflictsDialog;
import com.garmedor.text.TextDeltaModel;
import com.garmedor.ui.actions.MergeNonConflictsAction;
import com.norvabex.io.NullSyncProgressMonitor;

/**
 * Merging the non-conflicting changes of a three-way comparison: the view's action is
 * refused as the licensed actions are and the model's merge ends in the licence refusal; behind the
 * check, the dry run plans the text merge of a file changed on both
 * sides, the preview dialog lists it, and the merge takes both sides' changes into REF.
 */
class MergeNonConflictsTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
		TestSupport.run(() -> {
			for (Shell shell : TestSupport.display().getShells()) {
				if (shell != TestSupport.page().getWorkbenchWindow().getShell()) {
					shell.close();
				}
			}
		});
	}

	@Test
	void mergeIsRefusedAndTheTextMergeTakesBothSides() throws Exception {
		Path one = TestSupport.tree("t.txt=A\nb\nc\n", "new.txt=x");
		Path two = TestSupport.tree("t.txt=a\nb\nC\n", "new.txt=yy");
		Path ref = TestSupport.tree("t.txt=a\nb\nc\n");
		FolderDeltaView view = TestSupport.open(one, two, ref);
		StructDeltaModel model = TestSupport.model(view);

		IAction merge = view.controller().getAction("mergeNonConflicts"); //$NON-NLS-1$
		TestSupport.run(() -> ((MergeNonConflictsAction) merge).update());
		assertTrue(model.canMergeNonConflicts());
		// refused as the other licensed actions are: disabled, with its editions and the reason
		assertFalse(merge.isEnabled());
		assertEquals("&Merge Non-Conflicting Changes (Professional edition)", merge.getText()); //$NON-NLS-1$
		assertEquals(Capability.FOLDER_SYNC.unavailableMessage(), merge.getToolTipText());
		// and the model's merge job ends in the refusal
		Job job = model.mergeNonConflicts();
		job.join();
		assertEquals(IStatus.ERROR, job.getResult().getSeverity());
		assertEquals(Capability.FOLDER_SYNC.unavailableMessage(), job.getResult().getMessage());

		// Behind the check: the dry run plans a text merge into REF.
		PreferenceStore prefs = new PreferenceStore();
		prefs.setValue(PrefKey.D_COMP_BY_CONTENT.toString(), true);
		prefs.setValue(PrefKey.D_COMP_METHOD.toString(), 16);
		IDiffNodeImpl text = (IDiffNodeImpl) TestSupport.node(view, "t.txt"); //$NON-NLS-1$
		SyncOpInfo planned = model.mergeNonConflicts(text, true, new NullSyncProgressMonitor(), prefs);
		assertEquals(SyncOpInfo.Type.MERGE, planned.type());
		assertEquals(Role.REF, planned.destination());
		// A file without an ancestor has nothing to merge.
		assertNull(model.mergeNonConflicts(TestSupport.node(view, "new.txt"), true, new NullSyncProgressMonitor(), prefs)); //$NON-NLS-1$

		String listed = TestSupport.ui(() -> {
			SyncNonConflictsDialog dialog = new SyncNonConflictsDialog(view.getShell());
			dialog.setBlockOnOpen(false);
			dialog.setMergeOps(List.of(planned));
			dialog.open();
			Tree tree = find(dialog.getShell());
			TreeItem root = tree.getItems()[0];
			TreeItem item = root.getItems()[0];
			// the node's icon with the merge's overlay
			assertNotNull(item.getImage());
			assertNotSame(text.image(Role.REF), item.getImage());
			String listedText = item.getText();
			dialog.close();
			return listedText;
		});
		assertEquals("t.txt", listed); //$NON-NLS-1$

		ITextDeltaProvider provider = text.createTextDeltaProvider(false, prefs);
		Map<Role, IDocument> documents = provider.documents();
		TextDeltaModel.mergeNonConflicts(documents, provider.deltas());
		assertEquals("A\nb\nC\n", documents.get(Role.REF).get()); //$NON-NLS-1$
	}

	private static Tree find(org.eclipse.swt.widgets.Composite composite) {
		for (org.eclipse.swt.widgets.Control child : composite.getChildren()) {
			if (child instanceof Tree tree) {
				return tree;
			}
			if (child instanceof org.eclipse.swt.widgets.Composite inner) {
				Tree tree = find(inner);
				if (tree != null) {
					return tree;
				}
			}
		}
		return null;
	}
}
