/*
 * Builds the editor for an alignment override filter as a two-column grid. It has a row of two
 * expression boxes, a row with a pattern hint plus regex and case checkboxes, and a row for the
 * folders the filter applies to. createControls builds these rows in order and then loads any
 * existing filter into them. isFilterInfoValid reads the widgets back, requires both expressions,
 * and passes a new AlignFilter to setFilter, so validating also stores the result. The hint label
 * is visible only while the regex checkbox is clear, both on load and when the box is toggled.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.structure.AlignFilter;
import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.StructMsg;
import com.garmedor.ui.UIMsg;
import com.norvabex.util.Const;

import java.util.Comparator;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.preference.IPreferenceStore;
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

/**
 * A composite for providing folder alignment override filter information.
 */
public class AlignFilterComposite extends FolderFilterComposite {

  private Button chbCase;

  private Button chbRegex;

  private Label lblHint;

  /**
   * Orders patterns sharing the same first three characters by descending
   * length and all others alphabetically, ignoring case.
   */
  final Comparator<String> patternCompar = new Comparator<String>() {
    @Override
    public int compare(String p1, String p2) {
      // Example: "abcX" and "abcdef" share the prefix "abc" ignoring case, so the longer "abcdef"
      // sorts first; "abd" against "abc" has different prefixes and falls through to a plain
      // case-insensitive comparison.
      if(p1.substring(0, 3).compareToIgnoreCase(p2.substring(0, 3)) == 0) {
        // descending length
        int l1 = p1.length();
        int l2 = p2.length();
        if(l1 == l2) {
          return 0;
        }
        return l1 > l2 ? -1 : 1;
      }
      return p1.compareToIgnoreCase(p2);
    }
  };

  private Text txtExp1, txtExp2;

  private Text txtFolders;

  public AlignFilterComposite(Composite parent, IPreferenceStore store,
      FolderFilter filter) {
    super(parent, store, filter);
  }

  /**
   * Creates a label and text box for entering any folders to apply the filter
   * to.
   */
  private void createApplyToControls() {
    // The row is a nested composite spanning both outer columns, with a default one-column layout
    // whose zero margin width keeps its edges in line with the other rows.
    Composite comp = new Composite(this, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    comp.setLayout(layout);
    comp.setLayoutData(createLayoutData());

    Label l = new Label(comp, SWT.WRAP);
    GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false);
    l.setLayoutData(gd);
    // NLS.bind substitutes Const.PATTERN_SEPARATOR into the message's placeholder.
    l.setText(NLS.bind(StructMsg.AlignFilterComposite_applyTo,
        Const.PATTERN_SEPARATOR));

    txtFolders = new Text(comp, SWT.BORDER);
    gd = new GridData(GridData.FILL, SWT.TOP, true, false);
    txtFolders.setLayoutData(gd);
    txtFolders.setToolTipText(StructMsg.AlignFilterComposite_applyToTooltip);
  }

  @Override
  protected void createControls() {
    super.createControls();

    // two columns
    GridLayout layout = (GridLayout) getLayout();
    layout.numColumns = 2;
    layout.verticalSpacing = 0;
    createExpressionControls();
    createHintControls();
    createApplyToControls();
    // Initialization must run after all rows exist, because it writes into the checkboxes, text
    // boxes and hint label.
    initializeControls();
  }

  /**
   * Creates labels and text boxes for entering the align filter expressions.
   */
  private void createExpressionControls() {
    Composite comp = new Composite(this, SWT.NONE);
    GridLayout layout = createLayout();
    layout.verticalSpacing = 5;
    comp.setLayout(layout);
    comp.setLayoutData(createLayoutData());

    // Both labels are added before both text boxes, so the first grid row holds the labels and the
    // second the boxes, putting each label above its own box.
    Label l = new Label(comp, SWT.WRAP);
    GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false);
    l.setLayoutData(gd);
    l.setText(StructMsg.AlignFilterComposite_exp1);

    l = new Label(comp, SWT.WRAP);
    gd = new GridData(GridData.FILL, SWT.TOP, true, false);
    l.setLayoutData(gd);
    l.setText(StructMsg.AlignFilterComposite_exp2);

    txtExp1 = new Text(comp, SWT.BORDER);
    gd = new GridData(GridData.FILL, SWT.TOP, true, false);
    txtExp1.setLayoutData(gd);

    txtExp2 = new Text(comp, SWT.BORDER);
    gd = new GridData(GridData.FILL, SWT.TOP, true, false);
    txtExp2.setLayoutData(gd);
  }

  private void createHintControls() {
    Composite comp = new Composite(this, SWT.NONE);
    GridLayout layout = createLayout();
    // The three columns are not of equal width: the hint label takes the spare width and the two
    // checkboxes keep their natural size at the left of their cells.
    layout.numColumns = 3;
    layout.makeColumnsEqualWidth = false;
    comp.setLayout(layout);
    comp.setLayoutData(createLayoutData());

    lblHint = new Label(comp, SWT.WRAP);
    GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false);
    lblHint.setLayoutData(gd);
    lblHint.setText(NLS.bind(StructMsg.PathFilterComposite_regexHint,
        Const.PATTERN_SEPARATOR));

    chbRegex = new Button(comp, SWT.CHECK);
    gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
    chbRegex.setLayoutData(gd);
    chbRegex.setText(StructMsg.PathFilterComposite_regexType);
    chbRegex.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // show the hint only while regex is off
        showHintLabel(!chbRegex.getSelection());
      }
    });

    chbCase = new Button(comp, SWT.CHECK);
    gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
    chbCase.setLayoutData(gd);
    chbCase.setText(StructMsg.PathFilterComposite_caseSensitive);
  }

  /**
   * Shared by the expression and hint rows: two equal-width columns 20 pixels apart, with no
   * margin width or vertical spacing. createHintControls then changes its copy to three unequal
   * columns.
   */
  private GridLayout createLayout() {
    GridLayout layout = new GridLayout();
    layout.verticalSpacing = 0;
    layout.horizontalSpacing = 20;
    layout.marginWidth = 0;
    layout.numColumns = 2;
    layout.makeColumnsEqualWidth = true;
    return layout;
  }

  private GridData createLayoutData() {
    // Spanning two columns makes each row fill the outer two-column grid set in createControls.
    GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
    gd.horizontalSpan = 2;
    return gd;
  }

  @Override
  public FolderFilter.Type getType() {
    return FolderFilter.Type.ALIGN;
  }

  @Override
  public String helpTopic() {
    return "folder-comparison-alignment-override-filter";
  }

  @Override
  protected void initializeControls() {
    // With no filter the controls keep their defaults: empty boxes, both checkboxes clear and the
    // hint visible. The base initializeControls is not called here.
    AlignFilter filter = (AlignFilter) getFilter();
    if(filter != null) {
      boolean regex = filter.isRegexType();
      chbRegex.setSelection(regex);
      chbCase.setSelection(filter.getCaseSensitive());
      txtExp1.setText(filter.getExpression());
      txtExp2.setText(filter.getSecondaryExpression());
      txtFolders.setText(filter.getApplyToFolders());
      // Matches the checkbox listener: the hint shows only for non-regex patterns.
      showHintLabel(!regex);
    }
  }

  @Override
  protected boolean isFilterInfoValid() {
    String expression = txtExp1.getText();
    String secondary = txtExp2.getText();
    // Both expressions are required, and an empty one rejects the input without any alert.
    if(expression.length() == 0 || secondary.length() == 0) {
      return false;
    }
    boolean regex = chbRegex.getSelection();
    boolean caseSensitive = chbCase.getSelection();
    String applyToFolders = txtFolders.getText();
    try {
      // Building the filter can raise PatternSyntaxException for a bad pattern. On success the new
      // filter replaces the current one through setFilter.
      setFilter(new AlignFilter(expression, secondary, regex, caseSensitive,
          applyToFolders, true, ""));
    }
    catch(PatternSyntaxException e) {
      // The exception message goes into the invalid-regex alert text, so the user sees the
      // parser's description of the problem.
      showAlert(true,
          NLS.bind(UIMsg.RegexAlert_invalidRegex, e.getMessage()),
          1);
      return false;
    }
    return true;
  }

  private void showHintLabel(boolean show) {
    // Hiding the label leaves its grid cell in place, because its layout data does not set
    // exclude, so the checkboxes do not shift.
    lblHint.setVisible(show);
  }

}
