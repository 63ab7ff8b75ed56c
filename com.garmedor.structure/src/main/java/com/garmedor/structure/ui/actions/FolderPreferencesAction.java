/*
 * Supplies the preference page ids that the inherited context preferences action shows for a
 * folder comparison session, naming the folder page as the one to focus.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.ui.MergeViewer;
import com.garmedor.ui.actions.ContextPreferencesAction;

@SuppressWarnings({ "nls" })
public class FolderPreferencesAction extends ContextPreferencesAction {
    public static final String[] FOLDER_SESSION_PREF_PAGES = { "com.garmedor.text.AllComparisonsPrefPage",
            "com.garmedor.folder-text.FileFiltersPrefPage", "com.garmedor.structure.FolderPrefPage",
            "com.garmedor.structure.FolderFiltersPrefPage" };

    public FolderPreferencesAction(MergeViewer viewer) {
        super(viewer);
    }

    // Returns the folder page, which is also listed in FOLDER_SESSION_PREF_PAGES.
    protected String getFocusPage() {
        return "com.garmedor.structure.FolderPrefPage";
    }

    protected String[] getSessionPages() {
        return FOLDER_SESSION_PREF_PAGES;
    }
    
}
