package com.garmedor.tests;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.structure.internal.ui.FolderDeltaView;

/**
 * The search field of the tool bar shows only the items whose name on some side holds the
 * text, with the folders above them; its cancel icon shows all again.
 */
class SearchTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	@Test
	void filtersTheTreesByName() throws Exception {
		FolderDeltaView view = TestSupport.open(
				TestSupport.tree("same.txt=s", "changed.txt=one", "onlyleft.txt=x", "sub/a.txt=s", "sub/deep/x.txt=x"),
				TestSupport.tree("same.txt=s", "changed.txt=two2", "onlyright.txt=y", "sub/a.txt=tt", "sub/deep/x.txt=x"));
		List<String> all = List.of("sub", "deep", "a.txt", "changed.txt", "onlyleft.txt", "onlyright.txt", "same.txt");
		Probe.rowsAre(view, all);
		Text search = TestSupport.ui(() -> Probe.searchField(view));
		TestSupport.run(() -> search.setText("ONLY"));
		Probe.rowsAre(view, List.of("onlyleft.txt", "onlyright.txt"));
		TestSupport.run(() -> search.setText("a.t"));
		Probe.rowsAre(view, List.of("sub", "a.txt"));
		TestSupport.run(() -> {
			Event cancel = new Event();
			cancel.detail = SWT.ICON_CANCEL;
			search.notifyListeners(SWT.DefaultSelection, cancel);
		});
		Probe.rowsAre(view, all);
	}
}
