/*
 * Builds the controls for a size filter. After the inherited controls and the action and target
 * combos, it adds a relation combo with a "than" label, a size spinner and a unit combo. Each of
 * these three create methods adds one column to the inherited GridLayout. initializeControls then
 * fixes the target to files and, when a filter is present, copies its size, relation and unit into
 * the widgets. isFilterInfoValid reads the widgets back into a new SizeFilter and stores it with
 * setFilter.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.SizeFilter;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class SizeFilterComposite extends FolderFilterComposite {
   private Combo cbRelation;
   private Combo cbUnit;
   /**
    * Size last chosen in the spinner, set by the spinner listener and by initializeControls;
    * isFilterInfoValid passes it to SizeFilter, and it stays 0 if neither has set it.
    */
   private long selSize;
   private Spinner spnSize;

   public SizeFilterComposite(Composite parent, IPreferenceStore prefs, FolderFilter filter) {
      super(parent, prefs, filter);
   }

   @Override
   protected void createControls() {
      super.createControls();
      createActionCombo();
      createTargetCombo();
      createRelationCombo();
      createSizeSpinner();
      createSizeCombo();
      // Runs last because it writes to the spinner and combos, which are null until the create
      // calls above have run.
      initializeControls();
   }

   private void createRelationCombo() {
      cbRelation = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
      cbRelation.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
      // Item order must match the indices used by Relation.fromInt and relation().index(), since
      // selections are mapped by position in both directions.
      cbRelation.add(SizeFilter.Relation.LARGER.toString());
      cbRelation.add(SizeFilter.Relation.SMALLER.toString());
      cbRelation.select(0);
      GridLayout gl = (GridLayout) getLayout();
      gl.numColumns += 1;
      Label labelThan = new Label(this, SWT.NONE);
      labelThan.setText("than");
      labelThan.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
   }

   private void createSizeCombo() {
      GridLayout gl = (GridLayout) getLayout();
      gl.numColumns += 1;
      cbUnit = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
      cbUnit.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
      cbUnit.add(SizeFilter.Unit.BYTES.toString());
      cbUnit.add(SizeFilter.Unit.KBYTES.toString());
      cbUnit.add(SizeFilter.Unit.MBYTES.toString());
      cbUnit.add(SizeFilter.Unit.GBYTES.toString());
      cbUnit.select(0);
   }

   private void createSizeSpinner() {
      GridLayout gl = (GridLayout) getLayout();
      gl.numColumns += 1;
      spnSize = DialogUtil.createSpinner(this, null, 100000, new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent theEvent) {
            // Copies each new spinner value into selSize so the field follows user edits.
            selSize = ((Spinner)theEvent.widget).getSelection();
         }
      });
      spnSize.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
   }

   private SizeFilter.Relation getSelectedRelation() {
      return SizeFilter.Relation.fromInt(cbRelation.getSelectionIndex());
   }

   private SizeFilter.Unit getSelectedUnit() {
      return SizeFilter.Unit.fromInt(cbUnit.getSelectionIndex());
   }

   /**
    * @see FolderFilterComposite#getType()
    */
   @Override
   public FolderFilter.Type getType() {
      return FolderFilter.Type.SIZE;
   }

   @Override
   public String helpTopic() {
      return "folder-comparison-size-filter";
   }

   /**
    * @see FolderFilterComposite#initializeControls()
    */
   @Override
   protected void initializeControls() {
      super.initializeControls();
      cbTarget.select(FolderFilter.Target.FILES.toInt());
      // Size filters apply to files only, so the target is fixed and cannot be changed.
      cbTarget.setEnabled(false);
      SizeFilter sizeFilter = (SizeFilter) getFilter();
      if (sizeFilter != null) {
         selSize = sizeFilter.getSize();
         spnSize.setSelection((int) selSize);
         cbRelation.select(sizeFilter.relation().index());
         cbUnit.select(sizeFilter.unit().index());
      }
   }

   /**
    * @see FolderFilterComposite#isFilterInfoValid()
    */
   @Override
   protected boolean isFilterInfoValid() {
      // selSize is passed unscaled next to the unit: a spinner value of 5 with KBYTES selected
      // passes 5 and KBYTES. The method returns true on every call, after storing the filter.
      SizeFilter filter = new SizeFilter(getSelectedAction(), getSelectedRelation(), selSize,
                                         getSelectedUnit(), true, "");
      setFilter(filter);
      return true;
   }

}
