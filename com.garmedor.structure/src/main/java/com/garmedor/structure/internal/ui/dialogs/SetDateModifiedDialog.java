/*
 * Asks how to set the last-modified date for the focus role. The date is either copied from one of
 * the other roles, or set to a fixed time: either the last time saved in preferences, or one
 * picked with the date and time controls. The constructor reads the saved choices, the widgets are
 * built from them, and okPressed writes them back. Callers then read useCopyDate, sourceRole and
 * selectedDate. Copying is offered only when some selected node has an element in another role.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.DeltaModel;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.StructContextId;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.TrayDialogEx;
import com.norvabex.util.OS;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class SetDateModifiedDialog extends TrayDialogEx
{
    private Button btnCopy;
    Button btnLastDate, btnSelDate;
    private Button btnSetTo;
    private boolean canCopyDate;
    private Combo cbCopyDate;
    private DateTime dtDate, dtTime;
    private Role focusRole;
    private long lastDate;
    private final IPreferenceStore prefs;
    private Set<Role> roles;
    private long selDate;
    private Role srcRole;
    private boolean threeWay;
    private boolean useCopyDate = true;
    private boolean useLastDate;

    public SetDateModifiedDialog(final Shell shell, final StructDeltaView sdView)
    {
        super(shell);
        focusRole = sdView.getFocusRole();
        // roles must be set before canEnableCopy runs, because that method iterates over it.
        roles = Relation.others(focusRole, sdView.isThreeWay());
        canCopyDate = canEnableCopy(sdView.deltaModel());

        this.prefs = sdView.preferences();
        useLastDate = prefs.getBoolean(PrefKey.D_USE_LAST_DATE.toString());
        // Overwrites the field's initial true with the saved choice.
        useCopyDate = prefs.getBoolean(PrefKey.D_USE_COPY_DATE.toString());
        lastDate = prefs.getLong(PrefKey.D_LAST_DATE.toString());

        this.threeWay = sdView.isThreeWay();
    }

    private boolean canEnableCopy(final IStructDeltaModel sdModel)
    {
        // Returns true as soon as any selected node has a non-null element in any other role. An
        // empty selection gives false, which disables the copy option.
        final List<IDiffNode> selNodes = sdModel.getSelected();
        for (final IDiffNode selNode : selNodes)
            for (final Role role : roles)
                if (!DeltaModel.isNullElement(selNode.getElement(role)))
                    return true;
        return false;
    }

    @Override
    protected void configureShell(final Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText(StructMsg.SetDateModifiedAction_shellText);
    }

    private Control createDateTimeControls(final Composite parent, final int style)
    {
        final GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        // Indents the picker row by three times the vertical spacing.
        layout.marginLeft = (3 * layout.verticalSpacing);
        layout.marginWidth = 0;
        layout.numColumns = 2;

        final Composite cmp = new Composite(parent, style);
        cmp.setLayout(layout);

        // Borders are left off on macOS and added on other systems.
        dtDate = new DateTime(cmp, SWT.DATE | SWT.DROP_DOWN | (OS.OSX ? 0 : SWT.BORDER));
        dtDate.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));

        dtTime = new DateTime(cmp, SWT.TIME | (OS.OSX ? 0 : SWT.BORDER));
        // Called only once both pickers exist, because in picked-date mode it reads from both of
        // them.
        updateSelectedDate();
        dtTime.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));

        final Listener onSelect = new Listener() {
            @Override
            public void handleEvent(final Event e)
            {
                updateSelectedDate();
            }};

        dtDate.addListener(SWT.Selection, onSelect);
        dtTime.addListener(SWT.Selection, onSelect);

        return cmp;
    }

    @Override
    protected Control createDialogArea(final Composite parent)
    {
        final Composite dialogArea = (Composite) super.createDialogArea(parent);
        UiUtil.setHelpContextId(dialogArea.getShell(), StructContextId.SET_DATE_MODIFIED_DIALOG);

        final GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.numColumns = 3;

        Composite control = new Composite(dialogArea, SWT.NONE);
        control.setLayout(layout);
        control.setLayoutData(new GridData(GridData.FILL_BOTH));

        btnCopy = new Button(control, SWT.RADIO);
        btnCopy.setEnabled(canCopyDate);
        btnCopy.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        // Starts selected only when copying is possible and was the saved choice.
        btnCopy.setSelection(useCopyDate());
        btnCopy.setText(StructMsg.SetDateModifiedAction_copyLastModifiedFrom);

        cbCopyDate = new Combo(control, SWT.READ_ONLY | SWT.SINGLE | SWT.DROP_DOWN);
        cbCopyDate.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        fillCopyCombo(cbCopyDate);

        Label lblCopy = new Label(control, SWT.NONE);
        lblCopy.setEnabled(canCopyDate);
        lblCopy.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        lblCopy.setText(NLS.bind(StructMsg.SetDateModifiedAction_copyLastModifiedTo,
            focusRole.getDisplayName(threeWay)));

        // btnCopy and btnSetTo are sibling radios in this composite, so SWT makes them mutually
        // exclusive.
        btnSetTo = new Button(control, SWT.RADIO);
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridData.horizontalSpan = layout.numColumns;
        btnSetTo.setLayoutData(gridData);
        btnSetTo.setSelection(!btnCopy.getSelection());
        btnSetTo.setText(StructMsg.SetDateModifiedAction_setLastModifiedTo);

        gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = layout.numColumns;
        // Must follow btnCopy and cbCopyDate, because building the set controls runs updateUI,
        // which reads both.
        Control ctlSet = createSetControls(control, SWT.NONE);
        ctlSet.setLayoutData(gridData);

        final Listener onSelect = new Listener() {
            @Override
            public void handleEvent(final Event e)
            {
                updateUI();
            }};

        cbCopyDate.addListener(SWT.Selection, onSelect);
        // SWT sends Selection to both the newly selected and the deselected radio, so this
        // listener on btnSetTo also covers clicks on btnCopy.
        btnSetTo.addListener(SWT.Selection, onSelect);

        updateUI();

        attachWebHelp(dialogArea, UiUtil.HelpContext.DIALOG, "set-date-modified");

        return dialogArea;
    }

    private Control createSetControls(final Composite parent, final int style)
    {
        final GridLayout setLayout = new GridLayout();
        setLayout.marginHeight = 0;
        setLayout.marginLeft = (3 * setLayout.verticalSpacing);
        setLayout.marginWidth = 0;

        final Composite cmp = new Composite(parent, style);
        cmp.setLayout(setLayout);

        // btnLastDate and btnSelDate sit in their own composite, which makes them a radio group
        // separate from btnCopy and btnSetTo.
        btnLastDate = new Button(cmp, SWT.RADIO);
        btnLastDate.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        btnLastDate.setSelection(useLastDate);
        btnLastDate.setText(StructMsg.SetDateModifiedAction_lastLastModified);

        btnSelDate = new Button(cmp, SWT.RADIO);
        btnSelDate.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        btnSelDate.setSelection(!btnLastDate.getSelection());
        btnSelDate.setText(StructMsg.SetDateModifiedAction_selDateTime);

        Control ctlDateTime = createDateTimeControls(cmp, SWT.NONE);
        ctlDateTime.setLayoutData(new GridData(GridData.FILL_BOTH));

        final Listener onSelect = new Listener() {
            @Override
            public void handleEvent(final Event e)
            {
                // The order matters: the flag is read first, selDate is derived from it, and
                // updateUI then copies selDate into the pickers. For example, choosing the last
                // date makes the pickers show the saved time.
                useLastDate = btnLastDate.getSelection();
                updateSelectedDate();
                updateUI();
            }};

        // Called directly so that selDate and the controls match the saved choice before any
        // click. The null event is never read.
        onSelect.handleEvent(null);
        // Clicks on btnSelDate also arrive here, because the deselected btnLastDate receives a
        // Selection event.
        btnLastDate.addListener(SWT.Selection, onSelect);

        return cmp;
    }

    private void fillCopyCombo(final Combo combo)
    {
        for (final Role role : roles)
            combo.add(role.getDisplayName(threeWay));
        // Selects the first other role, which becomes srcRole.
        combo.select(0);
    }

    @Override
    protected int getShellStyle()
    {
        return super.getShellStyle() | SWT.RESIZE | SWT.SHEET;
    }

    @SuppressWarnings("unused")
    private void logDateTime(final long dateTime, final boolean timeOnly)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTime);
        if (!timeOnly)
            System.out.println("date: y:" + cal.get(Calendar.YEAR) + " m:" + cal.get(Calendar.MONTH)
                + " d:" + cal.get(Calendar.DAY_OF_MONTH));
        System.err.println("time: h:" + cal.get(Calendar.HOUR_OF_DAY) + " m:" + cal.get(Calendar.MINUTE)
            + " s:" + cal.get(Calendar.SECOND));
    }

    @Override
    protected void okPressed()
    {
        prefs.setValue(PrefKey.D_USE_COPY_DATE.toString(), useCopyDate);
        prefs.setValue(PrefKey.D_USE_LAST_DATE.toString(), useLastDate);
        // In copy mode the saved last date keeps its earlier value.
        if (!useCopyDate)
            prefs.setValue(PrefKey.D_LAST_DATE.toString(), selDate);
        super.okPressed();
    }

    public long selectedDate()
    {
        // lastDate is only loaded in the constructor. After updateSelectedDate, selDate equals
        // lastDate in last-date mode.
        return (useLastDate) ? lastDate : selDate;
    }

    public Role sourceRole()
    {
        return srcRole;
    }

    private void updateControlState()
    {
        useCopyDate = btnCopy.getSelection();
        // The combo was filled in the set's iteration order, so the selection index picks the
        // matching role from the array. This relies on an item being selected.
        srcRole = ((Role[])roles.toArray(new Role[roles.size()]))[cbCopyDate.getSelectionIndex()];

        // Uses useCopyDate() rather than the field, so the set controls stay enabled whenever
        // copying is impossible.
        final boolean enableSet = !useCopyDate();

        cbCopyDate.setEnabled(!enableSet);

        btnLastDate.setEnabled(enableSet);
        btnSelDate.setEnabled(enableSet);

        // The pickers are enabled in set mode whichever of the two time options is chosen.
        dtDate.setEnabled(enableSet);
        dtTime.setEnabled(enableSet);
    }

    private void updateSelectedDate()
    {
        if (useLastDate)
            selDate = lastDate;
        else {
            final Calendar cal = Calendar.getInstance();
            // SWT DateTime months are zero-based like Calendar months, so they pass through
            // unchanged.
            cal.set(dtDate.getYear(), dtDate.getMonth(),
                dtDate.getDay(), dtTime.getHours(), dtTime.getMinutes(), dtTime.getSeconds());
            selDate = cal.getTimeInMillis();
        }
    }

    private void updateUI()
    {
        assert dtDate != null;
        assert dtTime != null;

        // Writes selDate back into the pickers, then refreshes the enabled state and srcRole.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selDate);
        dtDate.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dtTime.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

        updateControlState();
    }

    public boolean useCopyDate()
    {
        // Returns true only when copying is both possible and chosen. The field alone only
        // reflects the button state.
        if (canCopyDate && useCopyDate)
            return true;
        return false;
    }
}
