/*
 * Opens one comparison of two folder trees that hold every kind of difference and checks the whole
 * view on that single state. The trees hold a folder with a changed file, an identical folder, a
 * file on each side only, a changed top file, a folder whose file is on the left only, and sixty
 * identical files in "many". Inside one UI-thread block the test reads the status counters, probes
 * the ruler pixel by pixel, scrolls the shared scroll bar, inspects the columns of each side and
 * lists the dashboard's centre panels.
 */
package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderActionsExpandable;
import com.garmedor.structure.internal.ui.FolderDashboardCenter;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.internal.ui.FolderPrefsExpandable;
import com.garmedor.structure.internal.ui.StructBirdsEye;
import com.garmedor.structure.ui.ColumnBoss;
import com.garmedor.structure.ui.ColumnType;
import com.garmedor.ui.BirdsEye;
import com.garmedor.ui.Dashboard;

/**
 * The folder comparison view: after the comparison the folders with differences are
 * expanded, the status line counts the differences, the ruler marks each difference, the trees
 * scroll together, each side has its columns and the dashboard its panels.
 */
class FolderViewTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	/**
	 * Walks the controls depth first and collects the text of each CLabel; the status counters are
	 * read from this flat list.
	 */
	private static List<String> texts(Control control, List<String> into) {
		if (control instanceof CLabel label && label.getText() != null) {
			into.add(label.getText());
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				texts(child, into);
			}
		}
		return into;
	}

	@Test
	void comparisonShowsTheDifferences() throws Exception {
		// Sixty identical files named f100 to f159; once "many" is expanded they give the trees
		// enough rows to scroll ten rows down.
		String[] many = IntStream.range(0, 60).mapToObj(i -> "many/f" + (100 + i) + ".txt=x").toArray(String[]::new);
		Path left = TestSupport.tree(Stream.concat(Stream.of("diff/a.txt=1", "same/b.txt=b", "left.txt=l",
				"changed.txt=1", "media/photo.jpg=p"), Stream.of(many)).toArray(String[]::new));
		Path right = TestSupport.tree(Stream.concat(Stream.of("diff/a.txt=22", "same/b.txt=b", "right.txt=r",
				"changed.txt=22", "media/"), Stream.of(many)).toArray(String[]::new));
		FolderDeltaView view = TestSupport.open(left, right);
		// "diff" holds a changed file, so the comparison opens it; "same" holds only identical
		// files and stays closed.
		assertTrue(TestSupport.node(view, "diff").isExpanded());
		assertFalse(TestSupport.node(view, "same").isExpanded());
		TestSupport.run(() -> {
			// Worked count: left.txt and media/photo.jpg exist on the left only (−2), right.txt on
			// the right only (+1), and diff/a.txt and changed.txt differ (≠2).
			List<String> status = texts(view.getShell(), new ArrayList<>());
			// A folder on both sides is not counted, though all its differing items are deleted.
			assertTrue(status.containsAll(List.of("\u22122", "+1", "\u22602")), status.toString());

			// The ruler is painted at once, before it is probed row by row.
			StructBirdsEye ruler = view.birdsEye();
			ruler.redraw();
			ruler.update();
			Set<IDiffNode> marked = new HashSet<>();
			List<IDiffNode> viewable = TestSupport.model(view).getViewableSnapshot();
			// Each pixel row is hit-tested, and every viewable node its marker contains is
			// collected; the set drops nodes met on several rows, so its size must equal the
			// number of differing viewable nodes.
			for (int y = 0; y < ruler.getSize().y; y++) {
				BirdsEye.Marker marker = ruler.hitTest(y);
				viewable.stream().filter(n -> marker != null && marker.containsDelta((com.garmedor.Delta) n)).forEach(marked::add);
			}
			assertEquals(viewable.stream().filter(n -> !n.isSame()).toList().size(), marked.size());
			assertTrue(marked.stream().noneMatch(IDiffNode::isSame));

			// Setting the shared bar to 10 and sending Selection scrolls as a user does; the node
			// at index 10 of the viewable snapshot must then be the first visible node of each
			// side's tree.
			TestSupport.node(view, "many").setExpanded(true);
			ScrollBar bar = view.commonScrollBar();
			bar.setSelection(10);
			bar.notifyListeners(org.eclipse.swt.SWT.Selection, null);
			IDiffNode top = TestSupport.model(view).getViewableSnapshot().get(10);
			for (Role role : view.roles()) {
				assertEquals(top, view.treeView(role).visibleNodes().get(0));
				ColumnBoss columns = view.columnBoss(role);
				for (ColumnType type : List.of(ColumnType.EXPAND, ColumnType.SIZE, ColumnType.DATE_MODIFIED)) {
					assertTrue(columns.getColumn(role, type).isVisible(), role + " " + type);
				}
			}
			// The DIFFS column is checked on the REF side only.
			assertNotNull(view.columnBoss(Role.REF).getColumn(Role.REF, ColumnType.DIFFS));

			// Each child of the dashboard's centre panel is reduced to its class, so the test
			// checks which panels are present and not how they are laid out.
			List<Class<?>> panels = Stream.of(((Composite) view.dashboard().getPanel(Dashboard.Panel.CENTER)).getChildren())
					.map(Object::getClass).toList();
			assertTrue(panels.containsAll(List.of(FolderPrefsExpandable.class, FolderActionsExpandable.class)), panels.toString());
			// a centre let go before it showed a document
			new FolderDashboardCenter(view.dashboard(), 0, view).dispose();
		});
	}
}
