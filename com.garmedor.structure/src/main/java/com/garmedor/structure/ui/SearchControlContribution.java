/*
 * Puts a fixed-width search text field into a toolbar. When the field is created, it and the
 * toolbar are handed to the TreeFilter through connectSearchControl.
 */
package com.garmedor.structure.ui;

import com.garmedor.Msg;
import com.garmedor.structure.TreeFilter;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class SearchControlContribution extends ControlContribution {

  private final TreeFilter filter;

  private final IToolBarManager toolBar;

  /**
   * Null until createControl runs.
   */
  private Text textControl;

  public SearchControlContribution(TreeFilter filter, IToolBarManager toolBar) {
    super("searchContributionItem");
    this.filter = filter;
    this.toolBar = toolBar;
  }

  protected Control createControl(Composite parent) {
    textControl = new Text(parent,
            SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
    textControl.setMessage(Msg.SearchContributionItem_text);
    textControl.setToolTipText(Msg.SearchContributionItem_toolTip);
    textControl.setEditable(true);
    // The filter receives the toolbar as well as the field, with the flag true.
    filter.connectSearchControl(toolBar, textControl, true);
    return textControl;
  }

  protected int computeWidth(Control control) {
    // Fixed width, independent of the control's content.
    return 180;
  }

}
