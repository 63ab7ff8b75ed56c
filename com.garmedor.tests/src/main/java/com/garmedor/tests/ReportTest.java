package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.ui.actions.CreateReportJsonAction;

/**
 * The JSON report of a comparison: its sides, each item with its kind and sides, and the
 * active folder filters (the enabled ones only), from the action the context menu asks for.
 */
class ReportTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	@Test
	void reportsSidesItemsAndActiveFilters() throws Exception {
		Path left = TestSupport.tree("a.txt=a", "b.txt=b", "c.txt=c", "d/e.txt=e");
		Path right = TestSupport.tree("a.txt=a", "c.txt=cc", "d/e.txt=e", "f.txt=f");
		FolderDeltaView view = TestSupport.open(left, right);
		// the id the folder comparison's context menu asks for
		CreateReportJsonAction report = (CreateReportJsonAction) view.controller().getAction("createReportHtml");
		File file = File.createTempFile("garmedor-report", ".json");
		file.deleteOnExit();
		TestSupport.run(() -> {
			try {
				report.writeReport(file);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		String json = Files.readString(file.toPath());

		assertHas(json, "\"role\": \"REF\",\\s*\"name\": \"Left\",\\s*\"uri\": \"" + Pattern.quote(left.toString()) + "\"");
		assertHas(json, "\"role\": \"ONE\",\\s*\"name\": \"Right\",\\s*\"uri\": \"" + Pattern.quote(right.toString()) + "\"");
		assertHas(json, "\"path\": \"a.txt\",\\s*\"folder\": false,\\s*\"kind\": \"SAME\"");
		assertHas(json, "\"path\": \"b.txt\",[^}]*\"kind\": \"DELETED\",[^}]*\\},\\s*\"on\": \\[\\s*\"REF\"\\s*\\]");
		assertHas(json, "\"path\": \"c.txt\",[^}]*\"kind\": \"CHANGED\"");
		assertHas(json, "\"path\": \"d/e.txt\",\\s*\"folder\": false,\\s*\"kind\": \"SAME\"");
		assertHas(json, "\"path\": \"f.txt\",[^}]*\"kind\": \"ADDED\",[^}]*\\},\\s*\"on\": \\[\\s*\"ONE\"\\s*\\]");
		assertHas(json, "\"filters\": \\[\\s*\\{\\s*\"class\": \"folders\",\\s*\"filter\": \\[");
		assertHas(json, "\"action\": \"exclude\",\\s*\"expression\": \"\\.bzr;\\.git;");
		// the filters that are off by default are left out
		assertFalse(json.contains("*.bak;"), json);
	}

	private static void assertHas(String json, String regex) {
		assertTrue(Pattern.compile(regex).matcher(json).find(), regex + " in " + json);
	}
}
