/*
 * Shows structure-view alerts through the controller's alert service. These are a limit warning
 * kept in slot 0 for the open-file limit, and a single alert listing documents whose structure
 * view couldn't be created. Each alert's key is stored so a later call updates its text or removes
 * it rather than adding a duplicate.
 */
package com.garmedor.structure.ui;

import com.garmedor.interfaces.IDoc;
import com.garmedor.structure.StructMsg;
import com.garmedor.ui.Alert;
import com.garmedor.ui.Alerts;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.IAlertService;
import com.garmedor.ui.UiUtil;

import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class StructAlerts extends Alerts {
  
  private static final int OPEN_FILE_LIMIT_KEY = 0;
  
  /**
   * Alert keys per limit slot, filled when the deferred runnable adds an alert; only slot 0 is
   * used in this class.
   */
  private final String[] limitMsgKeys = new String[2];
  /** Latest requested text by slot, or null when the alert is to be hidden. */
  private final String[] limitMsgTexts = new String[2];
  
  private String structErrKey;

  public StructAlerts(DeltaActionController controller) {
    super(controller);
  }
  
  /**
   * The text is stored first and the limit substituted through NLS.bind. An existing alert is
   * updated and beeped, or removed when show is false. Without one, a new alert is added later on
   * the UI thread. That runnable rereads the stored text and does nothing if a hide request
   * cleared it or an alert already exists.
   */
  private void showLimitMessage(int keyIndex, String text, boolean show, int limit) {
    IAlertService alertService = service();
    limitMsgTexts[keyIndex] = show ? NLS.bind(text, new Integer(limit)) : null;
    IAlert alert = alertService.getAlert(limitMsgKeys[keyIndex]);
    if (alert != null) {
      if (show) {
        alert.setText(limitMsgTexts[keyIndex]);
        UiUtil.display().beep();
      }
      else {
        alertService.removeAlert(alert.getKey());
      }
    }
    else if (show) {
      final Display display = UiUtil.display();
      display.asyncExec(new Runnable() {
        @Override
        public void run() {
          String shown = limitMsgTexts[keyIndex];
          if (shown == null || alertService.getAlert(limitMsgKeys[keyIndex]) != null)
            return;
          display.beep();
          limitMsgKeys[keyIndex] = alertService.addAlert(new Alert(null, shown, 2, 64));
        }
      });
    }
  }
  
  
  public void showOpenFileLimit(boolean show, int limit) {
    showLimitMessage(OPEN_FILE_LIMIT_KEY, StructMsg.StructController_wndCountLimitMessage,
            show, limit);
  }
  
  
  /**
   * An empty list removes the alert. Otherwise each document's name is listed, with its error's
   * localized message when non-empty. The result replaces the existing alert's text, or becomes a
   * new alert whose key is kept.
   */
  public void showStructError(List<IDoc> docs) {
    IAlertService alertService = service();
    if (docs.isEmpty()) {
      alertService.removeAlert(structErrKey);
      return;
    }
    String text = StructMsg.StructController_errStructViewCreate;
    for (IDoc doc : docs) {
      text += "\n- " + doc.getName();
      Throwable err = doc.uriInfo().error();
      if ((err != null) && (err.getLocalizedMessage() != null)
              && (!err.getLocalizedMessage().isEmpty())) {
        text += ": " + err.getLocalizedMessage();
      }
    }
    IAlert alert = alertService.getAlert(structErrKey);
    if (alert != null) {
      alert.setText(text);
    }
    else {
      alert = new Alert(null, text, 1, 64);
      structErrKey = alertService.addAlert(alert);
    }
  }

}
