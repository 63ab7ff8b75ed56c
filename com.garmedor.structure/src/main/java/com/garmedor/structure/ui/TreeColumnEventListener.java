package com.garmedor.structure.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Instances of this class are passed to all tree events registered by the
 * {@link TreeColumnManager} class.
 */
final class TreeColumnEventListener implements Listener
{
   /**
    * Back reference used to forward every event to the manager.
    */
   final TreeColumnManager manager;

   /**
    * Constructs a new instance of this class.
    */
   TreeColumnEventListener( final TreeColumnManager manager )
   {
      this.manager = manager;
   }

   /**
    * Processes tree events of interest to this {@link TreeColumnManager}.
    */
   public void handleEvent( final Event event )
   {
      // setViewer registers this listener only for MouseDown and MouseUp.
      assert (event.type == SWT.MouseDown) || (event.type == SWT.MouseUp);

      manager.handleEvent( event );
   }
}
