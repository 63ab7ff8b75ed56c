package com.garmedor.ui.actions;

import com.garmedor.Delta;
import com.garmedor.IStructElement;
import com.garmedor.Msg;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.reports.IFilterInfoReporter;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.texteditor.IUpdate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Saves a report of a structure comparison as JSON in a file the user chooses: its sides, its items
 * (path, folder or not, the overall kind of difference, the kind of each relation, the sides
 * holding it) in the order of the tree, and the configuration the model reports (the enabled
 * folder filters), converted from the XML the model writes. The texts come from the bundle prefix
 * <code>CreateReportJsonAction.</code>.
 */
public class CreateReportJsonAction extends ResourceAction implements IUpdate {

	private final DeltaView view;

	/**
	 * @param bundle the bundle of the texts; the images are those of the view's plug-in
	 * @param view the view whose comparison is reported
	 */
	public CreateReportJsonAction(ResourceBundle bundle, DeltaView view) {
		super(pluginIdOf(view.getClass()), bundle, "CreateReportJsonAction.", IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
		this.view = view;
		// the id the folder comparison's context menu asks for
		setId("createReportHtml"); //$NON-NLS-1$
	}

	private IStructDeltaModel structModel() {
		IDeltaModel dModel = view.deltaModel();
		return dModel instanceof IStructDeltaModel ? (IStructDeltaModel) dModel : null;
	}

	@Override
	public void run() {
		FileDialog dlg = new FileDialog(view.getShell(), SWT.SAVE);
		dlg.setText(DropdownMenuAction.stripMnemonic(getText()));
		dlg.setFilterExtensions(new String[] { "*.json", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
		dlg.setFileName("comparison-report.json"); //$NON-NLS-1$
		dlg.setOverwrite(true);
		String path = dlg.open();
		if (path == null) {
			return;
		}
		try {
			writeReport(new File(path));
			IStatusLineManager slm = view.getStatusLineManager();
			if (slm != null) {
				slm.setMessage(NLS.bind(Msg.CreateReportJsonAction_saved, path));
			}
		} catch (IOException | RuntimeException e) {
			MessageDialog.openError(view.getShell(), DropdownMenuAction.stripMnemonic(getText()),
					NLS.bind(Msg.CreateReportJsonAction_failed, path, e.getLocalizedMessage()));
		}
	}

	/**
	 * Writes the report of the view's comparison into the file, in UTF-8.
	 */
	public void writeReport(File file) throws IOException {
		Files.writeString(file.toPath(), toJson(report()), StandardCharsets.UTF_8);
	}

	/**
	 * @return the report as nested maps and lists
	 */
	private Map<String, Object> report() {
		IDeltaDoc doc = view.getInput();
		boolean threeWay = view.isThreeWay();
		Map<String, Object> report = new LinkedHashMap<>();
		report.put("created", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)); //$NON-NLS-1$
		report.put("threeWay", threeWay); //$NON-NLS-1$
		List<Object> sides = new ArrayList<>();
		for (Role role : Relation.roles(threeWay)) {
			Map<String, Object> side = new LinkedHashMap<>();
			side.put("role", role.name()); //$NON-NLS-1$
			side.put("name", role.getDisplayName(threeWay)); //$NON-NLS-1$
			UriInfo uriInfo = doc != null ? doc.uriInfo(role) : null;
			side.put("uri", uriInfo != null ? uriInfo.uri() : null); //$NON-NLS-1$
			sides.add(side);
		}
		report.put("sides", sides); //$NON-NLS-1$
		List<Object> nodes = new ArrayList<>();
		IStructDeltaModel sdModel = structModel();
		if (sdModel != null && !sdModel.isEmpty()) {
			for (IDiffNode node : sdModel.getAllDeltas()) {
				nodes.add(node(node, threeWay));
			}
		}
		report.put("nodes", nodes); //$NON-NLS-1$
		if (sdModel instanceof IFilterInfoReporter) {
			report.put("configuration", configuration((IFilterInfoReporter) sdModel)); //$NON-NLS-1$
		}
		return report;
	}

	private static Map<String, Object> node(IDiffNode node, boolean threeWay) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("path", path(node)); //$NON-NLS-1$
		item.put("folder", node.isStructure()); //$NON-NLS-1$
		Delta delta = node instanceof Delta ? (Delta) node : null;
		String kind;
		if (delta != null) {
			kind = delta.overallKind().name();
		} else {
			kind = node.isSame() ? "SAME" : node.isAdded() ? "ADDED" : node.isDeleted() ? "DELETED" : "CHANGED"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		item.put("kind", kind); //$NON-NLS-1$
		item.put("conflict", node.isConflict()); //$NON-NLS-1$
		if (delta != null) {
			Map<String, Object> kinds = new LinkedHashMap<>();
			for (Map.Entry<Relation, com.garmedor.script.Delta.Kind> entry : delta.getKinds().entrySet()) {
				kinds.put(entry.getKey().name(), entry.getValue().name());
			}
			item.put("kinds", kinds); //$NON-NLS-1$
		}
		List<Object> on = new ArrayList<>();
		for (Role role : Relation.roles(threeWay)) {
			if (!com.garmedor.DeltaModel.isNullElement(node.getElement(role))) {
				on.add(role.name());
			}
		}
		item.put("on", on); //$NON-NLS-1$
		return item;
	}

	/**
	 * @return the names from below the root down to the node, joined by "/"
	 */
	private static String path(IDiffNode node) {
		StringBuilder path = new StringBuilder();
		for (IDiffNode n = node; n != null && n.getParent() != null; n = n.getParent()) {
			String name = name(n);
			path.insert(0, path.length() > 0 ? name + '/' : name);
		}
		return path.toString();
	}

	private static String name(IDiffNode node) {
		for (Role role : Role.values()) {
			IStructElement element = node.getElement(role);
			if (!com.garmedor.DeltaModel.isNullElement(element) && element.getName() != null) {
				return element.getName();
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * @return what the model writes into the report's "configuration" element, as JSON values
	 */
	private static Map<String, Object> configuration(IFilterInfoReporter reporter) {
		try {
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = dom.createElement("report"); //$NON-NLS-1$
			dom.appendChild(root);
			Element configuration = dom.createElement("configuration"); //$NON-NLS-1$
			root.appendChild(configuration);
			reporter.reportFilterInfo(configuration);
			return element(configuration);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An element as an object: its attributes as strings, its child elements as arrays under
	 * their tag names (in order) and its text, if any, under "text".
	 */
	private static Map<String, Object> element(Element element) {
		Map<String, Object> object = new LinkedHashMap<>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			object.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) object.computeIfAbsent(child.getNodeName(), k -> new ArrayList<>());
				list.add(element((Element) child));
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		if (!text.toString().trim().isEmpty()) {
			object.put("text", text.toString().trim()); //$NON-NLS-1$
		}
		return object;
	}

	/**
	 * @return the value as indented JSON: maps, lists, strings, booleans, numbers and null
	 */
	static String toJson(Object value) {
		StringBuilder json = new StringBuilder();
		appendJson(json, value, ""); //$NON-NLS-1$
		return json.append('\n').toString();
	}

	private static void appendJson(StringBuilder json, Object value, String indent) {
		String inner = indent + "  "; //$NON-NLS-1$
		if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			if (map.isEmpty()) {
				json.append("{}"); //$NON-NLS-1$
				return;
			}
			json.append("{\n"); //$NON-NLS-1$
			int ix = 0;
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				json.append(inner);
				appendString(json, String.valueOf(entry.getKey()));
				json.append(": "); //$NON-NLS-1$
				appendJson(json, entry.getValue(), inner);
				json.append(++ix < map.size() ? ",\n" : "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			json.append(indent).append('}');
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			if (list.isEmpty()) {
				json.append("[]"); //$NON-NLS-1$
				return;
			}
			json.append("[\n"); //$NON-NLS-1$
			for (int ix = 0; ix < list.size(); ix++) {
				json.append(inner);
				appendJson(json, list.get(ix), inner);
				json.append(ix + 1 < list.size() ? ",\n" : "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			json.append(indent).append(']');
		} else if (value instanceof Boolean || value instanceof Number) {
			json.append(value);
		} else if (value == null) {
			json.append("null"); //$NON-NLS-1$
		} else {
			appendString(json, value.toString());
		}
	}

	private static void appendString(StringBuilder json, String text) {
		json.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '"':
				json.append("\\\""); //$NON-NLS-1$
				break;
			case '\\':
				json.append("\\\\"); //$NON-NLS-1$
				break;
			case '\n':
				json.append("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				json.append("\\r"); //$NON-NLS-1$
				break;
			case '\t':
				json.append("\\t"); //$NON-NLS-1$
				break;
			default:
				if (c < 0x20) {
					json.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
				} else {
					json.append(c);
				}
			}
		}
		json.append('"');
	}

	@Override
	public void update() {
		IDeltaDoc doc = view.getInput();
		setEnabled(structModel() != null && doc != null && !doc.isWorking());
	}
}
