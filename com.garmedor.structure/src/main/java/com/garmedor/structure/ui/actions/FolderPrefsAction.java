/*
 * Supplies the preference page ids that the context preferences action uses for a folder
 * comparison session, with the folder page as the one focused.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.ui.DiffView;
import com.garmedor.ui.actions.ContextPrefsAction;

public class FolderPrefsAction extends ContextPrefsAction {

   /** Preference pages shown for a folder comparison session */
   public final static String[] FOLDER_SESSION_PREF_PAGES = new String[] { "com.garmedor.text.AllPrefPage",
            "com.garmedor.text.TextFiltersPrefPage", "com.garmedor.structure.FolderPrefPage",
            "com.garmedor.structure.FolderFiltersPrefPage" };

   public FolderPrefsAction(DiffView view) {
      super(view);
   }

   /* (non-Javadoc)
    * @see com.garmedor.ui.actions.ContextPrefsAction#getFocusPage() */
   @Override
   protected String getFocusPage() {
      return "com.garmedor.structure.FolderPrefPage";
   }

   /* (non-Javadoc)
    * @see com.garmedor.ui.actions.ContextPrefsAction#getSessionPages() */
   @Override
   protected String[] getSessionPages() {
      return FOLDER_SESSION_PREF_PAGES;
   }

}
