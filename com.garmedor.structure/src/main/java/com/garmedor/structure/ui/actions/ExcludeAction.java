/*
 * Turns the current selection in the structure view into exclude filters, using the action id to
 * pick one of three kinds: by extension, by name or by path. For each selected node, the first
 * role that holds a non-null resource supplies one expression. Folder expressions and file
 * expressions are collected in separate sets. Each non-empty set is joined with the sub-expression
 * separator into a single PathFilter, so at most one folder filter and one file filter result. run
 * adds those filters to the model with tree updates suspended, then posts a timed status-line
 * message. update recomputes the enabled state and the label from the same selection.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.DeltaModel;
import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IElement;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.DiffNode;
import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.PathFilter;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.actions.DropdownMenuAction;
import com.norvabex.StringUtil;
import com.norvabex.jface.util.StatusLineUtil;
import com.norvabex.regex.RegexUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;

/**
 * Action for excluding selected nodes per the selected file name, file extension or path.
 */
public class ExcludeAction extends StructAction {
	protected final static Logger LOG = LoggerFactory.getLogger(ExcludeAction.class);
	/**
	 * Kept so update can look up the "labelOne" pattern under the prefix for this id.
	 */
	private final ResourceBundle bundle;
	/**
	 * Read after the superclass constructor, so it holds whatever text that constructor set;
	 * update restores it whenever no single-resource label applies.
	 */
	private final String defaultText;
	
	/**
	 * Maps the three known ids to their bundle key prefixes; any other id gives null.
	 */
	private static String getPrefix(String id) {
		String prefix;
		if ("com.garmedor.structure.excludeByExtension".equals(id)) {
			prefix = "ExcludeByExtensionAction.";
		} else if ("com.garmedor.structure.excludeByName".equals(id)) {
			prefix = "ExcludeByNameAction.";
		} else if ("com.garmedor.structure.excludeByPath".equals(id)) {
			prefix = "ExcludeByPathAction.";
		} else {
			prefix = null;
		}
		return prefix;
	}
	
	public ExcludeAction(StructDeltaView sdView, ResourceBundle bundle, String id) {
		// getPrefix is static, so it can run before super and choose the resource keys for the id.
		super(sdView, bundle, getPrefix(id));
		this.bundle = bundle;
		setId(id);
		defaultText = getText();
	}
	
	/** Create lists of regular expressions for each selected file/folder. */ 
	private List<PathFilter> createRulesFromSelection() {
		// Sets drop duplicate expressions; for example, a.txt and b.txt under exclude-by-extension
		// both give "*.txt" and yield a single entry.
		Set<String> folders = new HashSet<String>();
		Set<String> files = new HashSet<String>();
		List<IDiffNode> selNodes = selectedNodes();
		
		for (IDiffNode selNode : selNodes) {
			// Roles are tried in declaration order, and the first role with a non-null resource
			// element decides for the node.
			for (Role role : Role.values()) {
				IStructElement element = selNode.getElement(role);
				if (DeltaModel.isNullElement(element) || !(element instanceof IResource)) continue;
				
				// false asks for the plain form (such as "*.txt" or a path) rather than the regex
				// form.
				String expression = constructExpression((IResource)element, false);
				if (expression != null) {
					(element instanceof IStruct ? folders : files).add(expression);
				}
				// Stops at the first resource even when its expression was null, so a later role
				// is never consulted for this node.
				break;
			}
		}
		
		final int folderCount = folders.size();
		final int fileCount = files.size();
		List<PathFilter> filters = new ArrayList<PathFilter>(folderCount + fileCount);
		
		// All folder expressions become one filter, for example "a" and "b" joined with the
		// separator between them.
		if (!folders.isEmpty()) {
			// join the exclude names into one line 
			String expression = StringUtil.join(folders.toArray(new String[folders.size()]), 
					RegexUtil.SUB_EXPRESSION_SEPARATOR);
			filters.add(new PathFilter(FolderFilter.Action.EXCLUDE, FolderFilter.Target.FOLDERS, expression, false, false, true));
		}
		
		if (!files.isEmpty()) {
			// join the exclude names into one line 
			String expression = StringUtil.join(files.toArray(new String[files.size()]), 
					RegexUtil.SUB_EXPRESSION_SEPARATOR);
			filters.add(new PathFilter(FolderFilter.Action.EXCLUDE, FolderFilter.Target.FILES, expression, false, false, true));
		}
		
		return filters;
	}

	/**
	 * Create a folder or file filter rule.  
	 */
	private String constructExpression(IResource resource, boolean regexType) {
		// The id picks the form. Under exclude-by-extension, directories give null, and a non-file
		// extension such as txt gives "*.txt", or in regex form ".*\." plus the quoted extension.
		// An empty extension is returned unchanged. Name and path give the raw name or rootless
		// path. Their regex form wraps the quoted text in an optional "anything then separator"
		// prefix and an optional "separator then anything" suffix, so it matches a whole segment
		// anywhere in a path. Any other id gives null.
		String id = getId();
		String expression = null;
		if ("com.garmedor.structure.excludeByExtension".equals(id)) {
			// skip folders
			if (!resource.isDirectory()) {
				expression = resource.getExtension();
				if (expression != null && expression.length() > 0) {
					if (regexType) {
						expression = ".*\\." + Pattern.quote(expression);
					} else {
						expression = "*." + expression;
					}
				}
			}
		} else if ("com.garmedor.structure.excludeByName".equals(id)) {
			if (regexType) {
				expression = "(.*"+RegexUtil.REGEX_SEPARATOR+"|)" + Pattern.quote(resource.getName()) + 
					"("+RegexUtil.REGEX_SEPARATOR+".*|)";
			} else {
				expression = resource.getName();
			}
		} else if ("com.garmedor.structure.excludeByPath".equals(id)) {
			if (regexType) {
				expression = "(.*"+RegexUtil.REGEX_SEPARATOR+"|)" + Pattern.quote(resource.rootlessPath()) + 
					"("+RegexUtil.REGEX_SEPARATOR+".*|)";
			} else {
				expression = resource.rootlessPath();
			}
		}
		return expression;
	}

	@Override
	public void run() {
		List<PathFilter> filters = createRulesFromSelection();
		// Nothing selected that yields an expression: no filters are added and no message is
		// shown.
		if (filters.isEmpty()) return;

		IStructDeltaModel sdModel = deltaModel();
		DiffNode root = (DiffNode)sdModel.getRoot();
		// Suspends updates across the whole tree while the filters are added; the finally
		// re-enables them even if addAll throws.
		root.deepEnableUpdate(false);
		try {
			sdModel.filters().addAll(filters);
		} finally {
			root.deepEnableUpdate(true);
		}
		
		final String message;
		// One filter gets a message naming this action's current label with the mnemonic stripped.
		// Two filters (folders and files) get the plural message.
		if (filters.size() == 1) {
			message = NLS.bind(StructMsg.ExcludeAction_filterAdded, DropdownMenuAction.stripMnemonic(getText()));
		} else {
			message = StructMsg.ExcludeAction_filtersAdded;
		}

		StatusLineUtil.setTimedMessage(structView().getStatusLineManager(), message);
	}

	@Override
	public void update() {
		boolean enabled = false;
		String text = null;
		List<IDiffNode> selNodes = selectedNodes();
		String id = getId();
		String prefix = getPrefix(id);
		
		// For each node, the resource comes from the first role holding one, the same rule
		// createRulesFromSelection uses.
		for (IDiffNode node : selNodes) {
			IResource resource = null;
			for (Role role : Role.values()) {
				IElement element = node.getElement(role);
				if (DeltaModel.isNullElement(element) || !(element instanceof IResource)) continue;
				resource = (IResource)element;
				break;
			}
			if (resource == null) continue;
			// A second node with a resource drops the specific label back to the default text;
			// enabled keeps whatever the first node set.
			if (text != null) { // special text for single selection only
				text = null;
				break;
			}

			// Exclude-by-path applies to files and folders alike, so any resource enables it.
			if ("com.garmedor.structure.excludeByPath".equals(id)) {
				text = NLS.bind(bundle.getString(prefix + "labelOne"), resource.rootlessPath());
				enabled = true;
			} else {
				String expression = null;
				if ("com.garmedor.structure.excludeByExtension".equals(id)) {
					// skip folders
					if (!resource.isDirectory()) {
						expression = resource.getExtension();
					}
				} else if ("com.garmedor.structure.excludeByName".equals(id)) {
					expression = resource.getName();
				}
				// A null expression (a folder or a name without extension under
				// exclude-by-extension) leaves the action disabled and the default text in place.
				if (expression != null) {
					enabled = true;
					text = NLS.bind(bundle.getString(prefix + "labelOne"), expression);
				}
			}
		}
		
		// No specific label was produced (no resource, several resources, or a null expression),
		// so the constructor's text is restored.
		if (text == null) {
			text = defaultText;
		}

		setEnabled(enabled);
		setText(text);
	}
}
