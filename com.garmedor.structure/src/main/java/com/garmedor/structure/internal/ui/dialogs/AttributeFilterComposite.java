/*
 * Builds the editor for an attribute filter from the base action and target combos plus a
 * read-only combo of attributes, then loads any existing filter. Choosing the executable attribute
 * forces the target to files and locks the target combo. isFilterInfoValid always accepts the
 * input and stores a new AttributeFilter built from the three selections.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.structure.AttributeFilter;
import com.garmedor.structure.FolderFilter;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A composite for editing a file system attribute filter.
 */
public class AttributeFilterComposite extends FolderFilterComposite {

  private Combo cbAttribs;

  public AttributeFilterComposite(Composite parent, IPreferenceStore store,
      FolderFilter filter) {
    super(parent, store, filter);
  }

  private void createAttributeCombo() {
    // The combo is read-only, so the user cannot type a value and getText returns one of the
    // display names added below.
    cbAttribs = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
    GridData gd = new GridData(SWT.LEFT, GridData.CENTER, false,
        false);
    cbAttribs.setLayoutData(gd);
    for(AttributeFilter.Attribute a : AttributeFilter.Attribute.attributes()) {
      cbAttribs.add(a.displayName());
    }
    // Selecting the first entry means a fresh editor starts with an attribute chosen.
    cbAttribs.select(0);

    cbAttribs.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // the executable attribute forces the files target
        String sel = cbAttribs.getText();
        if(AttributeFilter.Attribute.EXECUTABLE.displayName().equals(sel)) {
          // cbTarget comes from the base class and is created after this combo in createControls.
          // The listener only reaches it at event time, when it exists.
          cbTarget.select(FolderFilter.Target.FILES.toInt());
          cbTarget.setEnabled(false);
        }
        else {
          cbTarget.setEnabled(true);
        }
      }
    });
  }

  @Override
  protected void createControls() {
    super.createControls();

    createActionCombo();
    createAttributeCombo();
    createTargetCombo();
    initializeControls();
  }

  private AttributeFilter.Attribute getSelectedAttribute() {
    // The combo index goes straight to fromInt, so the combo's entry order must match the indexes
    // that fromInt and toInt use.
    return AttributeFilter.Attribute.fromInt(cbAttribs.getSelectionIndex());
  }

  @Override
  public FolderFilter.Type getType() {
    return FolderFilter.Type.ATTRIBUTE;
  }

  @Override
  public String helpTopic() {
    return "folder-comparison-attribute-filter";
  }

  @Override
  protected void initializeControls() {
    super.initializeControls();
    AttributeFilter filter = (AttributeFilter) getFilter();
    if(filter != null) {
      cbAttribs.select(filter.attribute().toInt());
    }
  }

  @Override
  protected boolean isFilterInfoValid() {
    // Every combination of selections is accepted, and each call replaces the stored filter.
    setFilter(new AttributeFilter(getSelectedAction(), getSelectedAttribute(),
        getSelectedTarget(), true, ""));
    return true;
  }

}
