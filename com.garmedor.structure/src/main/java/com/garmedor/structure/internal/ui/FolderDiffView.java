/*
 * A folder-comparison view built on StructDiffView that supplies folder-specific controller,
 * dashboard center, URI chooser and per-role column bosses. inputChanged snapshots the pruned
 * comparison-method sets from the input's preferences and from the global preferences.
 * shouldRecompare later checks the current methods against those snapshots to pick no, partial or
 * full recomparison, and updates the snapshot it used when it reports a change. propertyChange
 * handles column visibility and folders-first ordering itself and passes every other property to
 * the superclass. The dashboard center is built in createDashboardCenter and reconnected to the
 * model on input change and refresh.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.DiffMethodUtil;
import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.script.Comparison;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.structure.ui.ColumnBoss;
import com.garmedor.structure.ui.FolderDiffController;
import com.garmedor.structure.ui.StructDiffView;
import com.garmedor.ui.DiffController;
import com.garmedor.ui.DiffView.Recompare;
import com.garmedor.ui.UriChooser;
import com.garmedor.ui.actions.CopyAction;
import com.norvabex.interfaces.IMvcModel;

import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * See {@link StructDiffView} for inherited methods.
 * @see StructDiffView
 */
public class FolderDiffView extends StructDiffView {
	
	private static final Logger LOG = LoggerFactory.getLogger(FolderDiffView.class);
	
	/*
	 * State
	 */
	
	private FolderDashboardCenter dbCenter;
	/**
	 * Pruned method set read from the global preference store in inputChanged; it stays null until
	 * inputChanged has run, so shouldRecompare needs that call first.
	 */
	private Set<Comparison.Method> oldMethodGP;
	/**
	 * Pruned method set read from the input's own preference store, paired with the global
	 * snapshot above.
	 */
	private Set<Comparison.Method> oldMethodSP;
	
	/*
	 * C-tors
	 */
	
	public FolderDiffView(final Composite parent, final int style) {
		super(parent, style);
		if (LOG.isInfoEnabled()) {
			LOG.info("C-tor: " + FolderDiffView.class.getSimpleName());
		}
	}
	
	/*
	 * StructDiffView
	 */
	
	public boolean canCopyFrom(final boolean enable, final Role expSide, final Role unexpSide) {
		// Enablement is decided entirely by CopyAction against the current delta model.
		return CopyAction.shouldEnable(deltaModel(), enable, expSide, unexpSide);
	}
	
	@Override
	public FolderColumnBoss columnBoss(final Role role) {
		// Bosses are created lazily and cached in colBosses, so each role keeps the same boss
		// across calls.
		ColumnBoss boss = colBosses.get(role);
		if (boss == null) {
			boss = new FolderColumnBoss(this);
			colBosses.put(role, boss);
		}
		return (FolderColumnBoss) boss;
	}
	
	protected DiffController createController() {
		return new FolderDiffController();
	}
	
	protected Composite createDashboardCenter() {
		dbCenter = new FolderDashboardCenter(dashboard(), 0, this);
		return dbCenter;
	}
	
	public UriChooser createUriChooser(final Composite parent, final Role role) {
		return new FolderUriChooser(parent, 0, role, docType() == DocType.PREVIEW, this);
	}
	
	/**
	 * Reports a change when the sets differ and either set is empty, or the old set used content
	 * comparison, or compare-by-content is on now; identical sets always give false.
	 */
	private boolean didContentCompareMethodChange(final IPreferenceStore prefs, final Set<Comparison.Method> curMethods, 
			final boolean specific) {
		final Set<Comparison.Method> oldMethods = specific ? oldMethodSP : oldMethodGP;
		final boolean oldCompContent = DiffMethodUtil.isContent(oldMethods);
		
		if (!oldMethods.equals(curMethods)) {
			if (oldMethods.isEmpty() || curMethods.isEmpty()) {
				return true;
				
			} else {
				final boolean curCompByContent = prefs.getBoolean(PrefKey.D_COMP_BY_CONTENT.toString());
				if (oldCompContent || curCompByContent) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reports a change when the sets differ and either set is empty, or the old set was quick
	 * while compare-by-content is now off; it is checked before the content variant.
	 */
	private boolean didQuickCompareMethodChange(final IPreferenceStore prefs, final Set<Comparison.Method> curMethods, 
			final boolean specific) {
		final Set<Comparison.Method> oldMethods = specific ? oldMethodSP : oldMethodGP;
		final boolean oldCompStamp = DiffMethodUtil.isQuick(oldMethods);
		
		if (!oldMethods.equals(curMethods)) {
			if (oldMethods.isEmpty() || curMethods.isEmpty()) {
				return true;
				
			} else {
				final boolean curCompByContent = prefs.getBoolean(PrefKey.D_COMP_BY_CONTENT.toString());
				if (oldCompStamp && !curCompByContent) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public String getDoneMessage() {
		return StructMsg.StructDiffModelListener_doneFolders;
	}
	
	@Override
	protected void inputChanged(final Object newInput, final Object oldInput) {
		super.inputChanged(newInput, oldInput);
		
		IPreferenceStore prefs = getInput().preferences();
		// The input's store is read first, then prefs is reassigned so the same expression fills
		// the global snapshot.
		oldMethodSP = DiffMethodUtil.prune(DiffMethodUtil.fromInt(prefs.getInt(PrefKey.D_COMP_METHOD.toString())), prefs);
		prefs = PrefUtil.getGlobalPrefs();
		oldMethodGP = DiffMethodUtil.prune(DiffMethodUtil.fromInt(prefs.getInt(PrefKey.D_COMP_METHOD.toString())), prefs);
		
		// Looping over every role also creates any missing bosses through columnBoss.
		for (final Role role : Role.values()) {
			columnBoss(role).inputChanged(newInput, oldInput);
		}
		
		// dbCenter is null until createDashboardCenter has run, so connecting is skipped before
		// then.
		if (dbCenter != null) {
			dbCenter.connect((IMvcModel) newInput, null);
			dbCenter.layout(true, true);
		}
	}
	
	@Override
	protected boolean propertyChange(final PropertyChangeEvent event) {
		final String prop = event.getProperty();
		boolean dooCompare = false;
		
		if (prop.equals(PrefKey.D_SHOW_SIZE_COLUMN.toString())
				|| prop.equals(PrefKey.D_SHOW_DATE_MODIFIED_COLUMN.toString())
				|| prop.equals(PrefKey.D_SHOW_DATE_CREATED_COLUMN.toString())
				|| prop.equals(PrefKey.D_SHOW_DATE_OPENED_COLUMN.toString())
				|| prop.equals(PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString())
				|| prop.equals(PrefKey.D_SHOW_OWNER_COLUMN.toString())
				|| prop.equals(PrefKey.D_SHOW_GROUP_COLUMN.toString())
				) {
			for (final Role role : roles()) {
				final TreeView view = treeView(role);
				if (view == null) {
					// A missing tree view ends the loop at once, so later roles are not updated
					// and only earlier results count.
					return dooCompare;
					
				} else if (ColumnBoss.get(view).setColumnVisibility(event, isThreeWay())) {
					dooCompare = true;
				}
			}
			
		} else if (prop.equals(PrefKey.D_LIST_FOLDERS_FIRST.toString())) {
			final IPreferenceStore prefs = (IPreferenceStore) event.getSource();
			// Only the REF view's boss receives the folders-first flag; recompare is requested
			// whenever that boss is a FolderColumnBoss.
			final ColumnBoss boss = ColumnBoss.get(treeView(Role.REF));
			if (boss instanceof FolderColumnBoss) {
				final boolean foldersFirst = prefs.getBoolean(prop);
				((FolderColumnBoss) boss).setFoldersFirst(foldersFirst);
				dooCompare = true;
			}
			
		} else {
			dooCompare = super.propertyChange(event);
		}
		return dooCompare;
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// Rebinds the dashboard to the current input after the superclass refresh.
		dbCenter.connect(getInput(), null);
	}
	
	protected Recompare shouldRecompare(final IPreferenceStore prefs, final PrefKey key, final boolean specific) {
		Recompare doo = Recompare.NONE;
		final Set<Comparison.Method> curMethods = DiffMethodUtil.prune(
				DiffMethodUtil.fromInt(prefs.getInt(PrefKey.D_COMP_METHOD.toString())), prefs);
		
		// Symlink and extended-info keys always force a full run; text options matter only when
		// AS_TEXT is selected. Any other key leaves NONE and goes on to the method checks.
		switch (key) {
		case C_FOLLOW_SYMLINKS:
			return Recompare.FULL;
		case C_IGNORE_CHAR_CASE:
		case C_IGNORE_LINE_ENDINGS:
		case C_IGNORE_WHITESPACE:
		case C_USE_OPTIMAL_DIFFERENCER:
			doo = curMethods.contains(Comparison.Method.AS_TEXT) ? Recompare.FULL : Recompare.NONE;
			break;
		case D_COLLECT_INFO_EX:
			return Recompare.FULL;
		}
		
		// A quick-method change gives PARTIAL, otherwise a content-method change gives FULL;
		// storing curMethods keeps the next call from reporting the same change again. Example:
		// unchanged sets fail both equality tests and the result stays NONE.
		if (doo == Recompare.NONE) {
			if (didQuickCompareMethodChange(prefs, curMethods, specific)) {
				if (specific) {
					oldMethodSP = curMethods;
				} else {
					oldMethodGP = curMethods;
				}
				doo = Recompare.PARTIAL;
				
			} else if (didContentCompareMethodChange(prefs, curMethods, specific)) {
				if (specific) {
					oldMethodSP = curMethods;
				} else {
					oldMethodGP = curMethods;
				}
				doo = Recompare.FULL;
			}
		}
		return doo;
	}
}
