/*
 * Implements a folder-comparison view on top of StructDeltaView, supplying folder-specific column
 * bosses, the controller, URI choosers and a dashboard made of a hidden workflow strip and a
 * center panel. When the input changes, it snapshots the comparison-method set from the session
 * and global preferences, passes the input to each role's column boss and reconnects the dashboard
 * center. propertyChange handles column visibility and folders-first ordering. shouldRecompare
 * compares the new method set with the matching snapshot to choose FULL, PARTIAL or NONE, then
 * stores the new set. refresh relies on createDashboardCenter having already set dbCenter.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.DiffMethodUtil;
import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.script.Comparison.Method;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.activity.FolderComparisonActivityShelfDomain;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.structure.ui.ColumnBoss;
import com.garmedor.structure.ui.FolderDeltaController;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.DeltaView.Recompare;
import com.garmedor.ui.UriChooser;
import com.garmedor.ui.actions.CopyAction;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * A <tt>StructDeltaView</tt> specialization that shows file and folder information.
 */
public class FolderDeltaView extends StructDeltaView {
    private static final Logger LOG = LoggerFactory.getLogger(FolderDeltaView.class);

    /**
     * Set by createDashboardCenter and null until then, which is why inputChanged checks it before
     * use.
     */
    private FolderDashboardCenter dbCenter;
    /**
     * Pruned method sets last seen in the global (GP) and session (SP) preferences; inputChanged
     * must set them before shouldRecompare reaches the change checks, which call equals on them.
     */
    private Set<Method> oldMethodGP;
    private Set<Method> oldMethodSP;

    public FolderDeltaView(Composite parent, int viewIx) {
        super(parent, viewIx);
        if (LOG.isInfoEnabled()) {
            LOG.info("Create " + this + ", index=" + viewIx);
        }
    }

    @Override
    public String toString() {
        // The identity hash tells apart log lines from separate instances whose inherited string
        // is the same.
        return super.toString() + " @" + System.identityHashCode(this);
    }

    public boolean canCopyFrom(boolean move, Role src, Role dst) {
        return CopyAction.shouldEnable(deltaModel(), move, src, dst);
    }

    @Override
    public FolderColumnBoss columnBoss(Role role) {
        // Lazily creates one FolderColumnBoss per role and caches it in the inherited colBosses
        // map, so repeated calls for a role return the same boss.
        ColumnBoss colBoss = colBosses.get(role);
        if (colBoss == null) {
            colBoss = new FolderColumnBoss(this);
            colBosses.put(role, colBoss);
        }
        return (FolderColumnBoss) colBoss;
    }

    protected DeltaActionController createController() {
        return new FolderDeltaController();
    }

    protected boolean usesFolderComparisonWorkflowLayout() {
        return true;
    }

    protected Composite createDashboardWorkflow() {
        Composite strip = new Composite(dashboard(), SWT.NO_BACKGROUND);
        strip.setBackgroundMode(SWT.INHERIT_FORCE);
        GridData gdStrip = new GridData(SWT.FILL, SWT.TOP, true, false);
        // Excluded from the grid layout and hidden, the strip takes no space until it is shown;
        // INHERIT_FORCE makes its children paint the dashboard background.
        gdStrip.exclude = true;
        strip.setLayoutData(gdStrip);
        strip.setVisible(false);
        FolderComparisonActivityShelfDomain.mount(strip, this);
        return strip;
    }

    protected Composite createDashboardCenter() {
        dbCenter = new FolderDashboardCenter(dashboard(), 0, this);
        return dbCenter;
    }

    public UriChooser createUriChooser(Composite parent, Role role) {
        return new FolderUriChooser(parent, SWT.NONE, role, docType() == DocType.PREVIEW, this);
    }

    /**
     * Reports a content-related change only when the old and new sets differ and either one is
     * empty, the old set was a content compare, or the by-content preference is now on; equal sets
     * always give false.
     */
    private boolean didContentCompareMethodChange(IPreferenceStore prefs, Set<Method> newMethod,
            boolean session) {
        Set<Method> oldMethod = session ? oldMethodSP : oldMethodGP;
        boolean oldContent = DiffMethodUtil.isContent(oldMethod);
        if (!oldMethod.equals(newMethod)) {
            // An empty method set on either side always counts as a change
            if (oldMethod.isEmpty() || newMethod.isEmpty()) {
                return true;
            }
            boolean newByContent = prefs.getBoolean(PrefKey.D_COMP_BY_CONTENT.toString());
            if (oldContent || newByContent) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors the content check but needs both the old set to be quick and the by-content
     * preference to be off now, so switching from quick to content is left to the content check.
     */
    private boolean didQuickCompareMethodChange(IPreferenceStore prefs, Set<Method> newMethod,
            boolean session) {
        Set<Method> oldMethod = session ? oldMethodSP : oldMethodGP;
        boolean oldQuick = DiffMethodUtil.isQuick(oldMethod);
        if (!oldMethod.equals(newMethod)) {
            // An empty method set on either side always counts as a change
            if (oldMethod.isEmpty() || newMethod.isEmpty()) {
                return true;
            }
            boolean newQuick = !prefs.getBoolean(PrefKey.D_COMP_BY_CONTENT.toString());
            if (oldQuick && newQuick) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDoneMessage() {
        return StructMsg.StructDiffModelListener_doneFolders;
    }

    @Override
    protected void inputChanged(Object newObj, Object oldObj) {
        super.inputChanged(newObj, oldObj);

        // Snapshot the comparison method
        IPreferenceStore prefs = preferences();
        // The session set comes from preferences() and the global set from PrefUtil. Both are
        // pruned the same way as the new set in shouldRecompare, so equals compares like with
        // like.
        oldMethodSP = DiffMethodUtil.prune(
                DiffMethodUtil.fromInt(prefs.getInt(PrefKey.D_COMP_METHOD.toString())), prefs);
        prefs = PrefUtil.getGlobalPrefs();
        oldMethodGP = DiffMethodUtil.prune(
                DiffMethodUtil.fromInt(prefs.getInt(PrefKey.D_COMP_METHOD.toString())), prefs);

        // Iterates every Role value, not only the roles() this view shows; columnBoss creates a
        // boss for any role that has none yet.
        for (Role role : Role.values()) {
            columnBoss(role).inputChanged(newObj, oldObj);
        }

        // Update dashboard
        if (dbCenter != null) {
            dbCenter.connect((IMvcModel) newObj, null);
            dbCenter.layout(true, true);
        }
    }

    @Override
    protected boolean propertyChange(PropertyChangeEvent event) {
        String key = event.getProperty();
        boolean consumed = false;
        if (key.equals(PrefKey.D_SHOW_SIZE_COLUMN.toString())
                || key.equals(PrefKey.D_SHOW_DATE_MODIFIED_COLUMN.toString())
                || key.equals(PrefKey.D_SHOW_DATE_CREATED_COLUMN.toString())
                || key.equals(PrefKey.D_SHOW_DATE_OPENED_COLUMN.toString())
                || key.equals(PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString())
                || key.equals(PrefKey.D_SHOW_OWNER_COLUMN.toString())
                || key.equals(PrefKey.D_SHOW_GROUP_COLUMN.toString())) {
            for (Role role : roles()) {
                TreeView treeView = treeView(role);
                // Stops at the first side without a tree and keeps whatever consumed value earlier
                // sides produced.
                if (treeView == null) {
                    return consumed;
                }
                if (ColumnBoss.get(treeView).setColumnVisibility(event, isThreeWay())) {
                    consumed = true;
                }
            }
        } else if (key.equals(PrefKey.D_LIST_FOLDERS_FIRST.toString())) {
            // Every side's column boss sorts again on new input, so each takes the setting; REF's
            // last, so that the REF tree's sort column decides the order.
            IPreferenceStore prefs = (IPreferenceStore) event.getSource();

            List<Role> sides = new ArrayList<>(roles());
            Collections.reverse(sides);
            for (Role role : sides) {
                ColumnBoss colBoss = ColumnBoss.get(treeView(role));
                if (colBoss instanceof FolderColumnBoss) {
                    // The new value is read back from the store that fired the event, not from the
                    // event's own new value.
                    boolean foldersFirst = prefs.getBoolean(key);
                    ((FolderColumnBoss) colBoss).setFoldersFirst(foldersFirst);
                    consumed = true;
                }
            }
        } else {
            // Keys not handled here fall through to the parent view.
            consumed = super.propertyChange(event);
        }

        return consumed;
    }

    @Override
    public void refresh() {
        super.refresh();

        // Reconnects the dashboard to the current input after the parent refresh; with no earlier
        // createDashboardCenter call, dbCenter is still null here.
        dbCenter.connect(getInput(), null);
    }

    protected Recompare shouldRecompare(IPreferenceStore prefs, PrefKey prefKey,
            boolean session) {
        Set<Method> newMethod = DiffMethodUtil.prune(
                DiffMethodUtil.fromInt(prefs.getInt(PrefKey.D_COMP_METHOD.toString())), prefs);
        Recompare recompare;
        // Case, line-ending, whitespace and differencer options only matter for text comparison,
        // so they force FULL only when AS_TEXT is in the new set, otherwise NONE. Following
        // symlinks and the extended-info key always force FULL.
        switch (prefKey) {
        case C_IGNORE_CHAR_CASE:
        case C_IGNORE_LINE_ENDINGS:
        case C_IGNORE_WHITESPACE:
        case C_USE_OPTIMAL_DIFFERENCER:
            recompare = newMethod.contains(Method.AS_TEXT) ? Recompare.FULL : Recompare.NONE;
            break;
        case C_FOLLOW_SYMLINKS:
            return Recompare.FULL;
        case D_COLLECT_INFO_EX:
            // Ex info enablement requires a full refresh
            return Recompare.FULL;
        default:
            recompare = Recompare.NONE;
            break;
        }

        // A FULL chosen by the key above wins without looking at method changes.
        if (recompare != Recompare.NONE) {
            return recompare;
        }

        // The quick check runs first. For example, if the session snapshot is a non-empty quick
        // set and the new set differs while by-content is off, this returns PARTIAL. Storing the
        // new set first means the same change is not reported again.
        if (didQuickCompareMethodChange(prefs, newMethod, session)) {
            if (session) {
                oldMethodSP = newMethod;
            } else {
                oldMethodGP = newMethod;
            }
            return Recompare.PARTIAL;
        }

        // A content-related change needs every item compared again, hence FULL; the snapshot is
        // updated for the same reason as above.
        if (didContentCompareMethodChange(prefs, newMethod, session)) {
            if (session) {
                oldMethodSP = newMethod;
            } else {
                oldMethodGP = newMethod;
            }
            return Recompare.FULL;
        }

        // Reached only when recompare is still NONE and neither method check found a change.
        return recompare;
    }
}
