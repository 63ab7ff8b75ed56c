/*
 * Builds a filter row that compares files against a point in time, either a number of days before
 * now or a calendar date and time, with an older or newer relation. createControls lays out the
 * widgets, then initializeControls loads any existing DateFilter. Listeners keep daysAgo,
 * selectedTime and useDateTime current, and isFilterInfoValid copies them into the filter. The
 * check box swaps which input is shown by excluding the other one from the grid layout.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.Msg;
import com.garmedor.structure.DateFilter;
import com.garmedor.structure.FolderFilter;
import com.norvabex.ui.DialogUtil;

import java.text.DateFormat;
import java.util.Calendar;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;

public class DateFilterComposite extends FolderFilterComposite {

  private Spinner spnDays;
  private Label lblDays;
  private DateTime dtDate;
  private DateTime dtTime;
  private Button chbDateTime;
  private Combo cbRelation;
  /**
   * Value of the days spinner; it is written to the filter only when calendar mode is off, and as
   * 0 otherwise.
   */
  private int daysAgo;
  /**
   * Chosen instant in milliseconds since the epoch; 0 means nothing has been chosen yet, and
   * ensureMeaningfulTime then fills it from the pickers.
   */
  private long selectedTime;
  /**
   * True while the date and time pickers are the active input, false while the days spinner is.
   */
  private boolean useDateTime;
  
  public DateFilterComposite(Composite parent, IPreferenceStore dropDownStore, FolderFilter filter) {
    super(parent, dropDownStore, filter);
  }

  /**
   * @see com.garmedor.structure.internal.ui.dialogs.FilterComposite#createControls()
   */
  @Override
  protected void createControls() {
    // The base class creates the action and target combos, which must exist before
    // initializeControls selects the target. useDateTime is set to false before
    // createDateTimeComposite because showDateTimeControls reads it there.
    super.createControls();
    useDateTime = false;
    createActionCombo();
    createTargetCombo();
    createRelationCombo();
    createDateTimeComposite();
    initializeControls();
  }

  private void createDateTimeComposite() {
    ((GridLayout)(getLayout())).numColumns++;
    dtDate = new DateTime(this, SWT.DATE | SWT.DROP_DOWN);
    dtDate.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    
    dtTime = new DateTime(this, SWT.TIME | SWT.BORDER);
    dtTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    
    SelectionListener selectionListener = new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }

      public void widgetSelected(SelectionEvent e) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance starts at the current instant and set overwrites year through
        // second only, so the current milliseconds stay in selectedTime. SWT months are zero-based
        // like Calendar's, so they pass through unchanged.
        calendar.set(dtDate.getYear(), dtDate.getMonth(), dtDate.getDay(), dtTime.getHours(), dtTime.getMinutes(), dtTime.getSeconds());
        selectedTime = calendar.getTimeInMillis();
      }
    };
    dtDate.addSelectionListener(selectionListener);
    dtTime.addSelectionListener(selectionListener);
    
    final int days = 9999;
    SelectionAdapter selectionAdapter = new SelectionAdapter() {

      public void widgetSelected(SelectionEvent event) {
        Widget widget = event.widget;
        // The spinner counts back from now: a value of 7 gives the instant seven calendar days
        // before the current moment, at the current time of day.
        daysAgo = ((Spinner)widget).getSelection();

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        selectedTime = calendar.getTimeInMillis();
        setLabelDaysText();
      }
    };
    spnDays = DialogUtil.createSpinner(this, null, days, selectionAdapter);
    spnDays.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
    lblDays = new Label(this, SWT.NONE);
    lblDays.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
    lblDays.setText("days ago");
    // Four empty labels take up grid cells ahead of the check box, which positions it in the
    // layout.
    for(int i = 0; i < 4; i++) new Label(this, SWT.NONE);
    
    chbDateTime = new Button(this, SWT.CHECK);
    chbDateTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    chbDateTime.setText("Calendar");
    
    SelectionAdapter selectionAdapter1 = new SelectionAdapter() {

      public void widgetSelected(SelectionEvent event) {
        useDateTime = chbDateTime.getSelection();
        showDateTimeControls();
        // The shell is packed so the dialog resizes once the excluded controls change.
        getShell().pack();
      }
    };
    chbDateTime.addSelectionListener(selectionAdapter1);
    chbDateTime.setSelection(useDateTime);
    
    showDateTimeControls();
  }

  private void createRelationCombo() {
    cbRelation = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
    cbRelation.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    cbRelation.add(DateFilter.Relation.OLDER.toString());
    cbRelation.add(DateFilter.Relation.NEWER.toString());
    // The item order must match DateFilter.Relation indices, because index and fromIndex convert
    // between them in initializeControls and isFilterInfoValid.
    cbRelation.select(0);
    
    ((GridLayout)(getLayout())).numColumns++;
    // This is one more column for the "than" label that follows the combo.
    Label lblThan = new Label(this, SWT.NONE);
    lblThan.setText("than");
    lblThan.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    
  }

  private void ensureMeaningfulTime() {
    // This covers the case where no picker or spinner listener has fired yet. The instant is then
    // taken from the pickers' current values, whichever mode is active.
    if(selectedTime == 0) {
      Calendar calendar = Calendar.getInstance();
      calendar.set(dtDate.getYear(), dtDate.getMonth(), dtDate.getDay(), dtTime.getHours(), dtTime.getMinutes(), dtTime.getSeconds());
      selectedTime = calendar.getTimeInMillis();
    }
  }

  /**
   * @see com.garmedor.structure.internal.ui.dialogs.FilterComposite#getType()
   */
  @Override
  public FolderFilter.Type getType() {
    return FolderFilter.Type.DATE;
  }

  @Override
  protected void initializeControls() {
    super.initializeControls();
    // Date filters always target files, so the target combo is fixed to FILE and disabled.
    cbTarget.select(FolderFilter.Target.FILE.index());
    cbTarget.setEnabled(false);
    DateFilter dateFilter = (DateFilter) getFilter();
    if(dateFilter != null) {
      // A positive day count marks a filter saved in relative mode, and its instant is recomputed
      // from now rather than read back. A filter saved as 3 days therefore stays 3 days before the
      // current time, while 0 or less restores the stored absolute date.
      if(dateFilter.getDaysAgo() > 0) {
        useDateTime = false;
        daysAgo = dateFilter.getDaysAgo();
        spnDays.setSelection(daysAgo);
        Calendar daysCal = Calendar.getInstance();
        daysCal.add(Calendar.DAY_OF_MONTH, -daysAgo);
        selectedTime = daysCal.getTimeInMillis();
        setLabelDaysText();
      }else {
        useDateTime = true;
        selectedTime = dateFilter.getDate();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedTime);
        dtDate.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dtTime.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
      }
      
      chbDateTime.setSelection(useDateTime);
      showDateTimeControls();
      // The relation combo is restored by index, relying on the same ordering as
      // createRelationCombo.
      cbRelation.select(dateFilter.getRelation().index());
    }
  }
  /**
   * @see com.garmedor.structure.internal.ui.dialogs.FolderFilterComposite#isFilterInfoValid()
   */
  @Override
  protected boolean isFilterInfoValid() {
    // This copies the widget state into the filter, creating and storing a new DateFilter on first
    // use, and returns true.
    ensureMeaningfulTime();
    DateFilter filter = (DateFilter)getFilter();
    if(filter == null) {
      filter = new DateFilter();
      setFilter(filter);
    }
    // Days are written as 0 in calendar mode, which initializeControls later reads as the signal
    // to restore the absolute date.
    filter.setDaysAgo(useDateTime ? 0 : daysAgo);
    filter.setDate(selectedTime);
    filter.setRelation(DateFilter.Relation.fromIndex(cbRelation.getSelectionIndex()));
    setFilter(filter);
    
    super.isFilterInfoValid();
    
    return true;
  }

  private void setLabelDaysText() {
    if(daysAgo > 0) {
      // The label shows the resulting date in the default locale's medium date format. For 0 days
      // the text is left as it was.
      lblDays.setText(NLS.bind(Msg.DateFilterComposite_daysAgo, DateFormat.getDateInstance(DateFormat.MEDIUM).format(selectedTime)));
      getShell().pack();
    }
  }

  private void showDateTimeControls() {
    boolean val = useDateTime;
    ((GridData)(dtDate.getLayoutData())).exclude = !val;
    dtDate.setVisible(val);
    ((GridData)(dtTime.getLayoutData())).exclude = !val;
    dtTime.setVisible(val);
    
    ((GridData)(spnDays.getLayoutData())).exclude = val;
    spnDays.setVisible(!val);
    ((GridData)(lblDays.getLayoutData())).exclude = val;
    lblDays.setVisible(!val);
  }
  
}
