/*
 * Hosts one TreeView for a role of a structure delta view and hands focus, redraw, scrolling and
 * traverse listeners on to that tree. The constructor runs populate, which builds the tree, gives
 * it a label provider and hooks the resize listener, and then runs postPopulate. Resize events are
 * merged through skipEvent, so one async run handles the newest client area, and columns are
 * refitted only when the width changed. Drag-and-drop events go to the drop listener of the
 * UriChooser whose column is under the pointer, with the default listener as fallback. dispose
 * unhooks the resize listener before it disposes the tree.
 */
package com.garmedor.structure.ui;

import com.garmedor.script.Role;
import com.garmedor.structure.internal.StructContextId;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.UriChooser;
import com.norvabex.util.OS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEffect;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TreeDropTargetEffect;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Tree;

public class StructContentArea extends ContentArea {

	/**
	 * Merges bursts of resize events: while an async run is queued (skipEvent[0] true), later
	 * events are dropped, and the run reads the tree's client area only when it executes, so it
	 * sees the final size. The flag is reset only at the end of a run that found the tree
	 * undisposed.
	 */
	private ControlListener onResize = new ControlAdapter() {
		public void controlResized(ControlEvent e) {
			if( skipEvent[0] == true )
				return;
			skipEvent[0] = true;
			UiUtil.display().asyncExec( new Runnable() {
				@Override
				public void run() {
					Composite tree = treeView.tree();
					// in case of already disposed close is in process
					if( tree.isDisposed() == true )
						return;
					onResize(tree.getClientArea());
					skipEvent[0] = false;
				}

				// Only a width change refits columns. For example, 400x300 to 400x500 skips
				// resizeColumns, while 400 to 520 wide calls it. rcTreeOld is updated in both
				// cases, so the next comparison is against this size.
				private void onResize(Rectangle rcTree) {
					if( rcTreeOld.width != rcTree.width ){
						// update column widths
						ColumnBoss colBoss = ColumnBoss.get(treeView);
						if( colBoss != null )
							colBoss.resizeColumns(); }
					rcTreeOld = rcTree;
				}
			} );

		}
	};
	

	private SelectionListener onSelect = new SelectionAdapter() {
		public void widgetSelected( SelectionEvent e ) {
			structView().syncViewport( treeView.tree() );
		}
	};

	/**
	 * Last client area handled by onResize. It starts at 0x0, so the first resize that has a
	 * nonzero width refits the columns.
	 */
	private Rectangle rcTreeOld = new Rectangle( 0,0,0,0 );

	/**
	 * A one-element array so the listener and its queued Runnable share one mutable flag; it is
	 * true while a resize run is pending.
	 */
	final boolean[] skipEvent = new boolean[1];
	
	private TreeView treeView;

	/**
	 * This class's field initializers, onResize among them, run only after super returns, so
	 * populate must come after super. treeView stays null until populate assigns it.
	 */
	public StructContentArea( Composite parent, int style, DeltaView view, Role role ) {
		super( parent, style, view, role );
		populate();
		postPopulate();
	}


	public void addTraverseListener( TraverseListener listener ) {
		treeView().tree().addTraverseListener( listener );
	}
	
	/**
	 * Returns a wrapper that picks the real listener again for every drag event through
	 * getListener, so moving across columns switches targets during one drag.
	 */
	protected DropTargetListener configureDropTargetListener( final DropTargetListener onDropTarget, Role role,
			Control control, DropTarget dropTarget ) {
		return new DropTargetListener() {

			@Override
			public void dragEnter( DropTargetEvent event ) {
				DropTargetListener listener = getListener( event );
				if( listener != null )
					listener.dragEnter( event );
			}

			@Override
			public void dragLeave( DropTargetEvent event ) {
				DropTargetListener listener = getListener( event );
				if( listener != null )
					listener.dragLeave( event );
			}

			@Override
			public void dragOperationChanged( DropTargetEvent event ) {
				DropTargetListener listener = getListener( event );
				if( listener != null )
					listener.dragOperationChanged( event );
			}

			@Override
			public void dragOver( DropTargetEvent event ) {
				DropTargetListener listener = getListener( event );
				if( listener != null )
					listener.dragOver( event );
			}

			@Override
			public void drop( DropTargetEvent event ) {
				DropTargetListener listener = getListener( event );
				if( listener != null )
					listener.drop( event );
			}

			@Override
			public void dropAccept( DropTargetEvent event ) {
				DropTargetListener listener = getListener( event );
				if( listener != null )
					listener.dropAccept( event );
			}

			// toControl turns the event's display coordinates into tree coordinates, and
			// ColumnBoss maps that point to the role of the column beneath it. If there is no
			// ColumnBoss, no role for the point, or no chooser for that role, onDropTarget is
			// used.
			private DropTargetListener getListener( DropTargetEvent event ) {
				ColumnBoss colBoss = ColumnBoss.get( treeView );
				if( colBoss != null ){
					Role role = colBoss.getRole( treeView.tree().toControl( event.x, event.y ) );
					if( role != null ){
						UriChooser uriChooser = deltaView().uriChooserBoss().uriChooser( role );
						if( uriChooser != null )
							return uriChooser.dropTargetListener();
					}
				}

				return onDropTarget;
			}
		};
	}
	
	
	@Override
	protected DropTarget createDropTarget( Role role, Control control ) {
		DropTarget dropTarget = super.createDropTarget( role, control );
		// On macOS only, and only for Tree controls, the TreeDropTargetEffect the superclass
		// installed is removed, so the tree draws no item feedback while dragging. Other effect
		// types are kept.
		if( OS.OSX && control instanceof Tree ){
			DropTargetEffect dropTargetEffect = dropTarget.getDropTargetEffect();
			if( dropTargetEffect instanceof TreeDropTargetEffect )
				dropTarget.setDropTargetEffect( null );
		}
		return dropTarget;
	}

	@Override
	public void dispose() {
		// Avoid unwanted calls to onResize on dispose
		treeView.tree().removeControlListener( onResize );

		treeView.dispose();

		super.dispose();
	}


	protected String getHelpContextId() {
		return StructContextId.FOLDER_COMPARISON_WINDOW;
	}


	public boolean isFocusControl() {
		if( treeView != null && treeView.isFocusControl() ){
			return true;
		}
		return false;
	}


	private void populate() {
		StructDeltaView sdView = structView();
		treeView = new TreeView( sdView, this, SWT.NONE );
		treeView.setRowInfoProvider( new DeltaViewLabelProvider( sdView, treeView, role ) );
		treeView.tree().addControlListener( onResize );
	}

	@Override
	public void redraw() {
		treeView.redraw();
	}


	public void removeTraverseListener( TraverseListener listener ) {
		treeView().tree().removeTraverseListener( listener );
	}


	public Scrollable scrollable() {
		return treeView.tree();
	}

	/**
	 * Asks the tree for focus only when it does not already have it. Returns false when treeView
	 * has not been created yet.
	 */
	public boolean setFocus() {
		boolean hasFocus = false;
		if( treeView != null ){
			hasFocus = treeView.isFocusControl();
			if( ! hasFocus )
				hasFocus = treeView.setFocus();
		}
		return hasFocus;
	}


	/**
	 * The cast assumes the view given to the constructor is a StructDeltaView; any other view
	 * throws ClassCastException here.
	 */
	protected StructDeltaView structView() {
		return (StructDeltaView)super.deltaView();
	}

	public TreeView treeView() {
		return treeView;
	}

}
