/*
 * Sets the tooltips of the deleted, added, different and conflict summary labels from count
 * strings given by the base status-line group, picking a singular or plural message for each
 * count.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.structure.Msg;
import com.garmedor.ui.DiffSummaryStatusLineGroup;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;

public class FolderDiffSummaryStatusLineGroup extends DiffSummaryStatusLineGroup {

  public FolderDiffSummaryStatusLineGroup(Shell parentShell, IActionBars actionBars) {
    super(parentShell, actionBars);
  }

  /**
   * @see com.garmedor.ui.DiffSummaryStatusLineGroup#updatePanelTooltips(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  protected void updatePanelTooltips(String deletions, String additions, String diffs, String conflicts) {
    String bindStr;
    
    // The singular message is chosen only when the string is exactly "1", so "0", "2" or "01" all
    // get the plural form; NLS.bind then puts the count into the message. Counts must be non-null
    // because equals is called on them.
    bindStr = deletions.equals("1") ? Msg.SummaryPanel_deletion : Msg.SummaryPanel_deletions;
    lblDeleted.setTooltip(NLS.bind(bindStr, deletions));
    
    bindStr = additions.equals("1") ? Msg.SummaryPanel_addition : Msg.SummaryPanel_additions;
    lblAdded.setTooltip(NLS.bind(bindStr, additions));
    
    bindStr = diffs.equals("1") ? Msg.SummaryPanel_diff : Msg.SummaryPanel_diffs;
    lblDifferent.setTooltip(NLS.bind(bindStr, diffs));
    
    bindStr = conflicts.equals("1") ? Msg.SummaryPanel_conflict : Msg.SummaryPanel_conflicts;
    lblConflict.setTooltip(NLS.bind(bindStr, conflicts));
  }

}
