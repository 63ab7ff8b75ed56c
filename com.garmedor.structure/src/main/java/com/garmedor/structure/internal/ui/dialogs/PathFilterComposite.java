/*
 * Edits a path filter rule. Below the superclass controls it lays out an action combo, an
 * expression field with a Choose button, a target combo, a hint, and regex and case checkboxes.
 * The Choose button opens a pick list that merges the predefined expressions with those already
 * typed, then writes the checked ones back into the field. The hint and the Choose button are
 * shown only while the regex box is unchecked. On validation the typed patterns are sorted, joined
 * and turned into a PathFilter that is stored with setFilter, or an alert is shown when the
 * pattern does not compile.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.PathFilter;
import com.garmedor.structure.StructMsg;
import com.garmedor.ui.UIMsg;
import com.norvabex.StringUtil;
import com.norvabex.regex.RegexUtil;
import com.norvabex.util.ArrayUtil;
import com.norvabex.util.Const;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public class PathFilterComposite extends FolderFilterComposite
{
    /**
     * Predefined choices for the Choose dialog: the PathFilter file-exclude, file-include and
     * folder-exclude sets, joined in that order.
     */
    private static final String[] EXPRESSIONS =
        ArrayUtil.join(String.class,
                ArrayUtil.join(String.class,
                        PathFilter.EXCLUDE_FILES, PathFilter.INCLUDE_FILES),
                        PathFilter.EXCLUDE_FOLDERS);
    private Button btnChoose;
    private Button chbCase;
    private Button chbRegex;
    /**
     * Orders patterns before they are joined into the stored expression. When two strings share
     * their first three characters, ignoring case, the longer one sorts first: "abcd" comes before
     * "abc", and equal lengths compare as 0. All other pairs use case-insensitive order.
     * String.regionMatches returns false when either string is shorter than three characters, so
     * short strings always take the case-insensitive branch.
     */
    final Comparator<String> comparPattern = new Comparator<String>() {
        @Override
        public int compare(final String s0, final String s1)
        {
            if (s0.regionMatches(true, 0, s1, 0, 3)) {
                final int l0 = s0.length(), l1 = s1.length();
                if (l0 == l1)
                    return 0;
                if (l0 > l1)
                    return -1;
                return 1;
            }
            return s0.compareToIgnoreCase(s1);
        }};
    private Label lblHint;
    private Text txtExp;

    public PathFilterComposite(final Composite parent, final IPreferenceStore prefs,
        final FolderFilter rule)
    {
        super(parent, prefs, rule);
    }

    private void chooseRegex()
    {
        // The TreeSet sorts the list in natural string order and drops duplicates, so a typed
        // sub-expression equal to a predefined one appears only once.
        final Set<String> expressionSet = new TreeSet<>();

        for (final String expression : EXPRESSIONS) {
            expressionSet.add(expression);
        }

        final String expression = txtExp.getText();
        // An empty field yields no sub-expressions, so nothing starts preselected in the dialog.
        final String[] subExpressions = (StringUtil.isEmpty(expression))
            ? new String[0]
            : expression.split(RegexUtil.SUB_EXPRESSION_SEPARATOR);

        for (final String subExpression : subExpressions) {
            expressionSet.add(subExpression);
        }

        final Object[] expressions = expressionSet.toArray();
        final IStructuredContentProvider sctProvider = new IStructuredContentProvider() {
            @Override
            public void dispose()
            {}

            @Override
            public Object[] getElements(final Object inputElement)
            {
                // The dialog input is the expressions array itself, so it is handed back unchanged
                // as the elements.
                return (Object[])inputElement;
            }

            @Override
            public void inputChanged(final Viewer v, final Object oldInput, final Object newInput)
            {}};

        final ListSelectionDialog dialog = new ListSelectionDialog(getShell(),
            expressions, sctProvider, new LabelProvider(),
                StructMsg.FolderFilterDialog_Choose_expressions) {

                    @Override
                    public int open()
                    {
                        setShellStyle(getShellStyle() | SWT.SHEET);
                        return super.open();
                    }
            };

        // Sub-expressions already in the field start checked, so confirming without changes keeps
        // them.
        dialog.setInitialSelections(subExpressions);
        dialog.setTitle(StructMsg.FolderFilterDialog_Choose_title);
        dialog.open();

        // getResult is null after a cancel, and then the field is left as it was. Otherwise the
        // checked items replace the whole text, in list order.
        final Object[] selections = (Object[])dialog.getResult();
        if (selections != null)
            txtExp.setText(StringUtil.join(selections, RegexUtil.SUB_EXPRESSION_SEPARATOR));
    }

    @Override
    protected void createControls()
    {
        // Widgets are created in grid order. initializeControls runs last because it writes into
        // chbRegex, chbCase and txtExp, which must already exist.
        super.createControls();
        createActionCombo();
        createExpressionControls();
        createTargetCombo();
        createHintControls();
        initializeControls();
    }

    private void createExpressionControls()
    {
        txtExp = new Text(this, SWT.BORDER);
        txtExp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        btnChoose = new Button(this, SWT.PUSH);
        btnChoose.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        btnChoose.setText(StructMsg.FolderFilterDialog_choose);
        btnChoose.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event)
            {
                chooseRegex();
            }});
    }

    private void createHintControls()
    {
        // An empty label fills one grid cell, so the hint starts in the next cell.
        new Label(this, SWT.NONE);
        lblHint = new Label(this, SWT.WRAP);
        lblHint.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
        lblHint.setText(NLS.bind(StructMsg.PathFilterComposite_regexHint, Const.PATTERN_SEPARATOR));

        // A nested two-column composite spanning two parent cells holds both checkboxes side by
        // side, with no vertical margin or spacing.
        final Composite cmp = new Composite(this, SWT.NONE);
        final GridLayout layout = new GridLayout();
        layout.verticalSpacing = layout.marginHeight = 0;
        layout.numColumns = 2;
        cmp.setLayout(layout);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.horizontalSpan = 2;
        cmp.setLayoutData(gridData);

        chbRegex = new Button(cmp, SWT.CHECK);
        chbRegex.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true));
        chbRegex.setText(StructMsg.PathFilterComposite_regexType);
        chbRegex.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent ev)
            {
                // Checking the regex box hides the hint and disables Choose. Unchecking it shows
                // the hint and enables Choose again.
                showHintLabel(!chbRegex.getSelection());
            }});

        chbCase = new Button(cmp, SWT.CHECK);
        chbCase.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        chbCase.setText("Case sensitive");
        chbCase.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent ev)
            {
            }});
    }

    @Override
    public FolderFilter.Type getType()
    {
        return FolderFilter.Type.PATH;
    }

    @Override
    public String helpTopic()
    {
        return "folder-comparison-path-filter";
    }

    @Override
    protected void initializeControls()
    {
        super.initializeControls();
        final PathFilter filter = (PathFilter)getFilter();
        // A null filter leaves every control at its default, with the hint shown and Choose
        // enabled.
        if (filter != null) {
            final boolean useRegEx = filter.isRegexType();
            chbRegex.setSelection(useRegEx);
            chbCase.setSelection(filter.isCaseSensitive());
            txtExp.setText(filter.getExpression());
            showHintLabel(!useRegEx);
        }
    }

    @Override
    protected boolean isFilterInfoValid()
    {
        String expression = txtExp.getText();
        // An empty field is invalid, and no alert is shown.
        if (expression.length() == 0)
            return false;

        // String.split treats the separator as a regular expression and drops trailing empty
        // entries, so a trailing separator disappears from the stored expression.
        final String[] patterns = expression.split(Const.PATTERN_SEPARATOR);
        Arrays.sort(patterns, comparPattern);

        expression = StringUtil.join(patterns, Const.PATTERN_SEPARATOR);
        final boolean regexType = chbRegex.getSelection(),
            caseSensitive = chbCase.getSelection();

        // Action and target are mapped from the selection indexes of the superclass combos.
        final FolderFilter.Action action = FolderFilter.Action.fromInt(cbAction.getSelectionIndex());
        final FolderFilter.Target target = FolderFilter.Target.fromInt(cbTarget.getSelectionIndex());

        try {
            final PathFilter filter = new PathFilter(action, target, expression, regexType,
                caseSensitive, true);

            setFilter(filter);
            return true;
        }
        catch (PatternSyntaxException ex) {
            // Reached when PathFilter construction throws PatternSyntaxException. setFilter is
            // skipped, so the previous filter stays in place.
            showAlert(true,
                NLS.bind(UIMsg.RegexAlert_invalidRegex, ex.getMessage()), 1);
            return false;
        }
    }

    private void showHintLabel(final boolean show)
    {
        // Both controls keep their grid cells, because setVisible does not remove a control from
        // the layout.
        btnChoose.setEnabled(show);
        lblHint.setVisible(show);
    }
}
