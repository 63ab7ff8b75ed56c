/*
 * Builds the dialog row that edits a time-based folder filter, where the user picks either an
 * absolute date and time or a count of time units before now. Both modes share one grid:
 * showDateTimeControls excludes and hides whichever widget group the absolute flag does not use,
 * and it adjusts the column count. Widget listeners keep the fields time (epoch milliseconds) and
 * timeDelta (raw spinner count) in step, and they write the chosen unit and mode to the preference
 * store. initializeControls reloads this state from an existing filter or from preferences, and
 * isFilterInfoValid turns the current state into a new TimeFilter.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.PrefKey;
import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.TimeFilter;
import com.norvabex.eclipse.util.TimeUnit;
import com.norvabex.jface.util.DialogUtil;

import java.util.Calendar;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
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

public class TimeFilterComposite extends FolderFilterComposite
{
  private DateTime dtDate;
  private DateTime dtTime;
  private Spinner spnTime;
  private Combo cbUnit;
  private Combo cbRelation;
  private Button chbAbsolute;
  private Label lblAgo;
  private Label lblThan;

  /**
   * Absolute moment in epoch milliseconds; ensureMeaningfulTime treats 0 as not yet read from the
   * date widgets.
   */
  private long time;
  /**
   * Raw spinner count, not milliseconds; the timeDelta() method does the unit conversion.
   */
  private long timeDelta;
  /**
   * Chooses which widget group is shown and which value isFilterInfoValid validates.
   */
  private boolean absolute;

  public TimeFilterComposite(Composite parent, IPreferenceStore prefs, FolderFilter rule)
  {
    super(parent, prefs, rule);
  }

  @Override
  protected void createControls()
  {
    super.createControls();
    // Set before the widgets are built, so the checkbox and the first layout start in absolute
    // mode; initializeControls may change it afterwards.
    absolute = true;
    createActionCombo();
    createTargetCombo();
    createRelationCombo();
    createDateTimeComposite();
    initializeControls();
  }

  private void createDateTimeComposite()
  {
    ((GridLayout)getLayout()).numColumns++;
    dtDate = new DateTime(this, SWT.DATE | SWT.DROP_DOWN);
    dtDate.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    dtTime = new DateTime(this, SWT.BORDER | SWT.TIME);
    dtTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    SelectionListener listener = new SelectionListener()
    {
      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
        widgetSelected(e);
      }

      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // The widget fields are read as local time in the default time zone; SWT DateTime and
        // Calendar both use zero-based months, so getMonth passes straight through.
        Calendar calendar = Calendar.getInstance();
        calendar.set(dtDate.getYear(), dtDate.getMonth(), dtDate.getDay(), dtTime.getHours(), dtTime.getMinutes(), dtTime.getSeconds());
        time = calendar.getTimeInMillis();
      }
    };
    dtDate.addSelectionListener(listener);
    dtTime.addSelectionListener(listener);

    spnTime = DialogUtil.createSpinner(this, null, 9999, new SelectionAdapter()
    {
      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
        widgetSelected(e);
      }

      @Override
      public void widgetSelected(SelectionEvent event)
      {
        // Stores only the count; the unit combo is applied later in timeDelta().
        timeDelta = spnTime.getSelection();
      }
    });

    spnTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
    cbUnit = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
    cbUnit.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
    Set<TimeUnit> units = TimeUnit.ASCENDING;
    for (TimeUnit unit : units)
      cbUnit.add(unit.label());
    // The combo index doubles as the TimeUnit int code here, in timeDelta() and in the preference,
    // so the code relies on the ASCENDING order matching toInt() values.
    cbUnit.select(TimeUnit.HOURS.toInt());
    cbUnit.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
        widgetSelected(e);
      }

      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // The unit is saved as the combo index, which initializeControls and updateRelativeTimeUI
        // read back as a TimeUnit code.
        prefs.setValue(PrefKey.D_TIME_UNIT.toString(), cbUnit.getSelectionIndex());
      }
    });

    lblAgo = new Label(this, SWT.NONE);
    lblAgo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
    lblAgo.setText("ago");

    // Empty labels fill grid cells ahead of the checkbox, which places it further along in the
    // grid.
    for (int ix = 0; ix < 5; ix++)
      new Label(this, SWT.NONE);

    chbAbsolute = new Button(this, SWT.CHECK);
    chbAbsolute.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    chbAbsolute.setText("Absolute time");
    chbAbsolute.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent event)
      {
        absolute = chbAbsolute.getSelection();
        prefs.setValue(PrefKey.D_USE_ABSOLUTE_TIME.toString(), absolute);
        // Switching to absolute turns the relative setting into a fixed moment: with 3 in the
        // spinner and a unit whose toMillis() is 3,600,000, time becomes now minus 10,800,000 ms.
        // Switching back leaves time unchanged and only swaps the visible widgets.
        if (absolute)
        {
          Calendar calendar = Calendar.getInstance();
          long delta = timeDelta();
          calendar.setTimeInMillis(System.currentTimeMillis() - delta);
          time = calendar.getTimeInMillis();
          updateAbsoluteTimeUI();
        }
        showDateTimeControls();
        // The shell is resized because the visible widgets and the column count just changed.
        getShell().pack();
      }
    });
    chbAbsolute.setSelection(absolute);

    showDateTimeControls();
  }

  private void createRelationCombo()
  {
    cbRelation = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
    cbRelation.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    cbRelation.add(TimeFilter.Relation.OLDER.toString());
    cbRelation.add(TimeFilter.Relation.NEWER.toString());
    // Index order OLDER then NEWER is what Relation.toInt() and fromInt() are matched against in
    // initializeControls and isFilterInfoValid.
    cbRelation.select(0);

    ((GridLayout)getLayout()).numColumns++;
    lblThan = new Label(this, SWT.NONE);
    lblThan.setText("than");
    lblThan.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
  }

  private void ensureMeaningfulTime()
  {
    // If the date widgets were never touched in absolute mode, time is still 0, so their displayed
    // values are read instead.
    if (absolute && time == 0)
    {
      Calendar calendar = Calendar.getInstance();
      calendar.set(dtDate.getYear(), dtDate.getMonth(), dtDate.getDay(), dtTime.getHours(), dtTime.getMinutes(), dtTime.getSeconds());
      time = calendar.getTimeInMillis();
    }
  }

  @Override
  public FolderFilter.Type getType()
  {
    return FolderFilter.Type.TIME;
  }

  @Override
  public String helpTopic()
  {
    return "folder-comparison-date-time-filter";
  }

  @Override
  protected void initializeControls()
  {
    super.initializeControls();
    // This composite fixes the target to files and disables the combo.
    cbTarget.select(FolderFilter.Target.FILES.toInt());
    cbTarget.setEnabled(false);

    TimeFilter filter = (TimeFilter)getFilter();
    if (filter != null)
    {
      absolute = filter.isAbsolute();
      if (absolute)
      {
        time = filter.getTime();
        updateAbsoluteTimeUI();
      }
      else
      {
        TimeUnit timeUnit = TimeUnit.fromInt(prefs.getInt(PrefKey.D_TIME_UNIT.toString()));
        // The stored relative time is in milliseconds, and the unit comes from preferences, not
        // from the filter; integer division truncates, e.g. 7,200,000 / 3,600,000 = 2.
        timeDelta = filter.getTime() / timeUnit.toMillis();
        spnTime.setSelection((int)timeDelta);
        updateRelativeTimeUI();
      }
      showDateTimeControls();
      cbRelation.select(filter.relation().toInt());
    }
    else
    {
      // With no filter to edit, the mode comes from the last saved preference.
      absolute = prefs.getBoolean(PrefKey.D_USE_ABSOLUTE_TIME.toString());
      updateRelativeTimeUI();
    }
  }

  @Override
  protected boolean isFilterInfoValid()
  {
    ensureMeaningfulTime();
    TimeFilter filter = (TimeFilter)getFilter();
    // This local shadows the field: absolute mode uses the epoch time, relative mode uses the
    // spinner count converted to milliseconds.
    long time = absolute ? this.time : timeDelta();
    // A spinner at 0 gives 0, which fails validation and leaves the filter unchanged.
    if (time > 0)
    {
      TimeFilter.Relation relation = TimeFilter.Relation.fromInt(cbRelation.getSelectionIndex());
      // Each successful validation replaces the current filter with a freshly built one.
      filter = new TimeFilter(getSelectedAction(), getSelectedTarget(), relation, time, absolute, true, "");
      setFilter(filter);
      return true;
    }
    return false;
  }

  private void showDateTimeControls()
  {
    // exclude removes a widget from GridLayout's cell allocation while setVisible only hides it,
    // so both are set; relative mode shows three widgets instead of two, hence 7 columns instead
    // of 6.
    boolean show = absolute;
    ((GridData)dtDate.getLayoutData()).exclude = !show;
    dtDate.setVisible(show);
    ((GridData)dtTime.getLayoutData()).exclude = !show;
    dtTime.setVisible(show);

    ((GridData)spnTime.getLayoutData()).exclude = show;
    spnTime.setVisible(!show);
    ((GridData)cbUnit.getLayoutData()).exclude = show;
    cbUnit.setVisible(!show);
    ((GridData)lblAgo.getLayoutData()).exclude = show;
    lblAgo.setVisible(!show);

    ((GridLayout)getLayout()).numColumns = show ? 6 : 7;
  }

  private long timeDelta()
  {
    // Spinner count times the selected unit's length in milliseconds, e.g. 2 with a 60,000 ms unit
    // gives 120,000.
    long timeDelta = spnTime.getSelection();
    TimeUnit timeUnit = TimeUnit.fromInt(cbUnit.getSelectionIndex());
    timeDelta *= timeUnit.toMillis();

    System.out.println("timeDelta in ms=" + timeDelta);
    return timeDelta;
  }

  private void updateAbsoluteTimeUI()
  {
    Calendar calendar = Calendar.getInstance();
    // Splits the stored moment into local date and time fields; Calendar months are zero-based,
    // matching DateTime.setDate.
    calendar.setTimeInMillis(time);
    dtDate.setDate(calendar.get(Calendar.YEAR), //
        calendar.get(Calendar.MONTH), //
        calendar.get(Calendar.DAY_OF_MONTH));
    dtTime.setTime(calendar.get(Calendar.HOUR_OF_DAY), //
        calendar.get(Calendar.MINUTE), //
        calendar.get(Calendar.SECOND));

    showDateTimeControls();
  }

  private void updateRelativeTimeUI()
  {
    chbAbsolute.setSelection(absolute);
    // Restores the saved unit so the combo matches the unit that initializeControls used to
    // convert stored relative times.
    int timeUnit = prefs.getInt(PrefKey.D_TIME_UNIT.toString());
    cbUnit.select(timeUnit);
    showDateTimeControls();
  }
}
