/*
 * Turns key, mouse and resize events on a TreeView's canvas into selection, expansion, renaming
 * and scrolling on an IStructDeltaModel. connect removes the listeners from any earlier canvas,
 * takes the view's canvas and installs them again; disconnect removes them. A mouse press records
 * the pressed node and y position; moves then walk row by row to extend a drag selection, with the
 * nodes it added kept in oldRange; release clears that state. Arrow and page keys move an end
 * index relative to the remembered startNode to build shift ranges. updateScrollBar sizes the
 * shared vertical scrollbar to the viewable snapshot and keeps the top row anchored.
 */
package com.garmedor.structure.internal.ui.treeview;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.mvc.MvcController;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.IDiffNodeImpl;
import com.garmedor.structure.ui.ColumnBoss;
import com.garmedor.structure.ui.ColumnType;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.UiUtil;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.io.FileUtil;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.OS;

import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;

public class TreeController extends MvcController {
	/**
	 * Modifier keys read from the event state mask; onMouse maps MOD1 to CTRL and MOD2 to SHIFT,
	 * while scrollSelect only records SHIFT.
	 */
	private enum Modifier {
		CTRL,
		SHIFT,
	}
	
	/**
	 * Created on the first rename and reused afterwards; its cell bounds are recomputed from the
	 * current selection each time.
	 */
	TreeEdit cellEdit;

	/**
	 * Snapshot index of the moving end of a keyboard selection; it carries over between presses
	 * only while startNode is set, otherwise it is rebuilt from the selection.
	 */
	private int endNodeIx = 0;
	/**
	 * Set once a drag reaches a node other than the pressed one, cleared on mouse up; onMouseMove
	 * only queues redraws while it is true.
	 */
	private boolean dragSelect;
	private final ScrollBar sbCommon;
	/**
	 * Nodes added by the current drag selection; handleMouseMove removes the old end when the drag
	 * turns back into this set, and each mouse up empties it.
	 */
	Set<IDiffNode> oldRange = new LinkedHashSet<>();
	
	/**
	 * Enter fires default selection; any other key is passed to scrollSelect only when MOD1 is not
	 * held, so MOD1 combinations are not handled here.
	 */
	private final Listener onKey = new Listener () {
		@Override
	    public void handleEvent(Event event) {
			switch (event.type) {
			case SWT.KeyDown:
				if (KeyUtil.hasKey(event, SWT.CR)) {
					fireDefaultSelection();
					break;
				} else if (!KeyUtil.hasMask(event, SWT.MOD1)) {
	                scrollSelect(event);
				}
				break;
			default:
				assert false;
			}
		}
	};
	
	/**
	 * Last maximum and thumb pushed to sbCommon, so the scrollbar setters run only on change; -1
	 * forces an update after the model was empty.
	 */
	private int lastScrollbarMax = -1;
	private int lastScrollbarThumb = -1;
	
	private final Listener onMouse = new Listener () {
		// Set by the second press of a double click so the matching release and the moves in
		// between change nothing.
		private boolean doubleClick;
		// Node whose expand arrow was pressed; Windows toggles it at once, other platforms toggle
		// it on release.
		private IDiffNode expandNode = null;
		// Node under the primary-button press; non-null means a drag selection may be in progress.
		private IDiffNode oldHitNode = null;
		private int oldY = 0;
		
		@Override
	    public void handleEvent(Event event) {
			EnumSet<Modifier> modifier = EnumSet.noneOf(Modifier.class);
			if (KeyUtil.hasMask(event, SWT.MOD1)) {
				modifier.add(Modifier.CTRL);
			}
			if (KeyUtil.hasMask(event, SWT.MOD2)) {
				modifier.add(Modifier.SHIFT);
			}

			Point pt = new Point(event.x, event.y);
	        switch(event.type) {
			case SWT.MouseDown:
				doubleClick = false;
				// The second press of a double click leaves the selection alone; the
				// MouseDoubleClick event fires default selection.
				if (event.count > 1) {
					doubleClick = true;
					break;
				}
				
				// Any open rename editor is disposed without renaming.
				hideCellEdit();
				expandNode = hitTestExpandImage(pt);
				if (expandNode != null) {
					// A press on the arrow never changes the selection; only the moment of
					// toggling differs by platform.
					if (OS.WIN) {
						expandNode.setExpanded(!expandNode.isExpanded());
						expandNode = null;
					}
					break;
				}
				
				IDiffNode hitNode = view().hitTestNode(event.y);
				// Right click selects the hit node if it is not selected yet, keeping other nodes
				// only with CTRL, so the menu acts on it.
				if (event.button == 3) {
					if (hitNode != null) {
						if (!hitNode.isSelected()) {
							hitNode.setSelected(true, modifier.contains(Modifier.CTRL));
						}
					}
					view().fireShowContextMenu(new Point(event.x, event.y));
				} else if (event.button == 1) {
					// On macOS a primary click with MOD4 (the Control key there) behaves as a
					// context click.
					if (hitNode != null && OS.OSX && KeyUtil.hasMask(event, SWT.MOD4)) {
						hitNode.setSelected(true, true);
						view().fireShowContextMenu(new Point(event.x, event.y));
						break;
					}
					oldY = event.y;
					oldHitNode = hitNode;
					if (hitNode != null) {
						// With a previous anchor, SHIFT selects from the anchor to the hit node
						// and CTRL keeps the rest; without an anchor both modifiers are ignored
						// for keeping.
						boolean keepSelection = false;
						IDiffNode oldSelNode = model().getOldSelected();
						if (oldSelNode != null) {
							if (modifier.contains(Modifier.SHIFT)) {
								selectViewableRange(oldSelNode, oldHitNode);
								keepSelection = true;
							}
							if (modifier.contains(Modifier.CTRL)) {
								keepSelection = true;
							}
						}
						// A CTRL click on an already selected node deselects it; CTRL+SHIFT always
						// selects.
						boolean select = true;
						if (hitNode.isSelected() &&
								modifier.contains(Modifier.CTRL) &&
								!modifier.contains(Modifier.SHIFT)) {
							select = false;
						}
						hitNode.setSelected(select, keepSelection);
					}
				}
				break;
			case SWT.MouseUp:
				oldRange.clear();
				if (doubleClick) {
					doubleClick = false;
					break;
				}
				// Non-Windows expansion toggle deferred from the press.
				if (expandNode != null && !OS.WIN) {
					expandNode.setExpanded(!expandNode.isExpanded());
					expandNode = null;
					view().redrawNow();
				}
				oldHitNode = null;
				dragSelect = false;
				break;
	        case SWT.MouseMove:
				if (doubleClick) break;

				// Each crossed row is handled so fast moves skip none; with rowHeight 20, oldY 100
				// and y 165, it handles 120 and 140, stops at delta 5, then handles 165.
				if (oldHitNode != null) {
					int rowHeight = view().getItemHeight();
					int y = event.y;
					int delta = Math.abs(y - oldY);
					int nextY = oldY;
					while (delta > rowHeight) {
						nextY = (nextY < y) ? (nextY + rowHeight) : (nextY - rowHeight);
						delta = Math.abs(y - nextY);
						handleMouseMove(event, nextY);
					}
					handleMouseMove(event, y);
					oldY = event.y;
				}
				break;
	        case SWT.MouseDoubleClick:
	        	fireDefaultSelection();
	            break;
	        default:
	        	assert false;
	        }
		}

		private void handleMouseMove(Event event, int y) {
			if (doubleClick) {
				return;
			}
			if (oldHitNode != null) {
				IDiffNode hitNode = view().hitTestNode(y);
				// Dragging starts only after the pointer leaves the pressed row.
				if (hitNode != null && hitNode != oldHitNode) {
					dragSelect = true;
					IDiffNode oldSelNode = model().getOldSelected();
					// Moving back onto a node already in oldRange shrinks the range by dropping
					// the previous end; otherwise the range from the pressed node to the hit node
					// is rebuilt.
					if (hitNode != oldSelNode) {
						if (oldRange.contains(hitNode)) {
							((IDiffNodeImpl) oldSelNode).setSelected(false, true, false);
							oldRange.remove(oldSelNode);
							view().updateSelection(oldSelNode);
						} else {
							// Deselect all visible nodes, except for the node
							// that was hit first.
							if (!KeyUtil.hasMask(event, SWT.MOD1)) {
								deselectVisibleNodes(oldHitNode);
							}
							selectVisibleRange(oldHitNode, hitNode, true);
						}
					}
					// The moving end becomes the anchor used by a later shift click.
					model().setOldSelected(hitNode);
				}
			}
		}
	};

	// Set while a drag-selection redraw is queued.
	private final boolean[] skipEvent = new boolean[1];

	/**
	 * Registered next to onMouse for MouseMove; during a drag it keeps at most one asyncExec
	 * queued for the bird's-eye redraw and selection report, dropping moves until it runs.
	 */
	private final Listener onMouseMove = new Listener () {
		@Override
        public void handleEvent(Event e) {
			// Redraw already pending?
			if (skipEvent[0]) {
				return;
			}
			if (dragSelect) {
				skipEvent[0] = true;
				tree.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						// Widgets may be disposed by the time this runs.
						if (tree == null || tree.isDisposed()) {
							return;
						}
						view().structView().birdsEye().redraw();
						view().structView().reportSelection();
						skipEvent[0] = false;
					}
				});
			}
		}
	};

	/**
	 * Resizing changes how many rows fit, so the thumb and page increment are recomputed.
	 */
	private final Listener onResize = new Listener () {
		@Override
		public void handleEvent(Event event) {
			updateScrollBar();
		}
	};
	
	/**
	 * Rename field; null or disposed when no rename is open.
	 */
	Text txtEdit;
	/**
	 * Bounds from the last getCellBounds call, read by the Verify handler to size the editor.
	 */
	private Rectangle rcCell;

	/**
	 * Canvas taken from the view in connect; null until then, which makes installListeners do
	 * nothing.
	 */
	private Canvas tree;
	/**
	 * Anchor of a shift keyboard selection; cleared by any key press without SHIFT.
	 */
	private IDiffNode startNode;
	
	public TreeController(ScrollBar sbCommon) {
		super();
		this.sbCommon = sbCommon;
	}
	
	/**
	 * Sends a synthetic primary-button MouseUp through onMouse, resetting drag state and oldRange
	 * as a real release would; on non-Windows it also toggles a pending expand arrow.
	 */
	public void clearSelectionMode() {
		Event e = new Event();
		e.widget = view();
		e.button = 1;
		e.type = SWT.MouseUp;
		onMouse.handleEvent(e);
	}
	
	@Override
	public void connect(IMvcModel mvcModel, IMvcView mvcView) {
		super.connect(mvcModel, mvcView);
		// Removing first, from the canvas of any earlier connect, keeps a second connect from
		// registering listeners twice.
		assert (mvcView instanceof TreeView);
		installListeners(false);
		tree = view().tree();
		installListeners(true);
	}

	/**
	 * Only rows currently visible are cleared; selected nodes scrolled out of view stay selected.
	 */
	private void deselectVisibleNodes(IDiffNode exceptNode) {
		List<IDiffNode> visibles = view().visibleNodes();
		for (IDiffNode node : visibles) {
			if (node != exceptNode) {
				IDiffNodeImpl nodeImpl = (IDiffNodeImpl) node;
				if (nodeImpl.isSelected()) {
					nodeImpl.setSelected(false, true, false);
				}
			}
		}
	}

	@Override
	public void disconnect() {
		installListeners(false);
		super.disconnect();
	}
	
	/**
	 * Acts on the first selected node only and returns true only when it changed state; false for
	 * a leaf or a node already in that state, which scrollSelect turns into a move.
	 */
	private boolean expandSelected(boolean expand) {
		List<IDiffNode> selNodes = model().getSelected();
		if (selNodes.isEmpty()) {
			return false;
		}
		IDiffNode selNode = selNodes.get(0);
		if (selNode.isExpanded() != expand && selNode.hasChildren()) {
			selNode.setExpanded(expand);
			return true;
		}
		return false;
	}
	
	private void fireDefaultSelection() {
		Event event = new Event();
		event.type = SWT.DefaultSelection;
		event.widget = tree;
		tree.notifyListeners(SWT.DefaultSelection, event);
	}
	
	private void hideCellEdit() {
		if (txtEdit != null && !txtEdit.isDisposed()) {
			txtEdit.dispose();
			txtEdit = null;
		}
	}

	/**
	 * Row is y / itemHeight, offset by the first visible index; with itemHeight 18, y 40 and range
	 * (10, 30), row 2 maps to snapshot index 12. Column widths are summed up to the EXPAND column,
	 * where the arrow sits after the node's depth offset. The rectangle starts at pt.y, so only
	 * the horizontal position decides. Returns null outside the client area, for leaves or with no
	 * arrow image.
	 */
	IDiffNode hitTestExpandImage(Point pt) {
		Rectangle rcClient = tree.getClientArea();
		if (!rcClient.contains(pt)) {
			return null;
		}
		
		IDiffNode hitNode = null;
		int hitRow = pt.y / view().getItemHeight();
		List<IDiffNode> nodes = model().getViewableSnapshot();
		int n = nodes.size();
		if (n > 0) {
			Point range = view().visibleRangeForSize(n);
			if (hitRow <= range.y - range.x) {
				int ix = range.x + hitRow; 
				if (ix >= 0 && ix < n) {
					hitNode = nodes.get(ix);
				}
			}
		}
		if (hitNode == null) {
			return null;
		}
		
		if (!hitNode.hasChildren()) {
			return null;
		}
		
		Point arrowImgSize = view().arrowImgSize();
		if (arrowImgSize == null) {
			return null;
		}

		int x = 0;
		TreeColumn[] columns = view().getColumns();
		int depthOffset = TreeView.depthOffset(hitNode);
		for (TreeColumn column : columns) {
			if (((ColumnBoss.TreeColumnEx) column).type() == ColumnType.EXPAND) {
				Rectangle rcImage = new Rectangle(
						x + depthOffset,
						pt.y,
						arrowImgSize.x,
						arrowImgSize.y);
				if (rcImage.contains(pt)) {
					return hitNode;
				}
			}
			x += column.getWidth();
		}
		return null;
	}
	
	private void installKeyListener(boolean install) {
		if (install) {
			tree.addListener(SWT.KeyDown, onKey);
		} else {
			tree.removeListener(SWT.KeyDown, onKey);
		}
	}

	private void installListeners(boolean install) {
		if (tree == null || tree.isDisposed()) {
			return;
		}
		installResizeListener(install);
		installMouseListener(install);
		installKeyListener(install);
	}

	public void installMouseListener(boolean install) {
		if (install) {
			tree.addListener(SWT.MouseMove, onMouseMove);

			tree.addListener(SWT.MouseDown, onMouse);
			tree.addListener(SWT.MouseMove, onMouse);
			tree.addListener(SWT.MouseUp, onMouse);
			tree.addListener(SWT.MouseDoubleClick, onMouse);
		} else {
			tree.removeListener(SWT.MouseMove, onMouseMove);
			
			tree.removeListener(SWT.MouseDown, onMouse);
			tree.removeListener(SWT.MouseMove, onMouse);
			tree.removeListener(SWT.MouseUp, onMouse);
			tree.removeListener(SWT.MouseDoubleClick, onMouse);
		}
	}

	private void installResizeListener(boolean install) {
		if (install) {
			view().addListener(SWT.Resize, onResize);
		} else {
			view().removeListener(SWT.Resize, onResize);
		}
	}

	@Override
	public IStructDeltaModel model() { return (IStructDeltaModel) super.model(); }
	
	/**
	 * Opens a Text over the first selected node's cell in the focus role's EXPAND column, showing
	 * the resource name. Nothing opens when no node is selected, the element is null or there is
	 * no arrow image.
	 */
	public void renameSelected() {
		List<IDiffNode> selNodes = model().getSelected();
		if (selNodes.isEmpty()) {
			return;
		}
		IDiffNode selNode = selNodes.get(0);
		StructDeltaView sdView = view().structView();
		Role role = sdView.getFocusRole();
		IResource resource = (IResource) selNode.getElement(role);
		if (resource == null) {
			return;
		}
		TreeColumn column = sdView.columnBoss(Role.REF).getColumn(role, ColumnType.EXPAND);
		Point arrowImgSize = view().arrowImgSize();
		if (arrowImgSize == null) {
			return;
		}
		
		if (cellEdit == null) {
			cellEdit = new TreeEdit(view().header(), view().tree()) {
				
				@Override
				protected Rectangle getCellBounds() {
					// x is the sum of widths of the columns before cell.x, indented by depth plus
					// arrow width plus 4; cell.y is the row relative to the scroll top, and on
					// macOS the cell is moved up 2 and made 2 taller.
					IDiffNode selNode = model().getSelected().get(0);
					TreeColumn[] columns = header.getColumns();
					final int colWidth = columns[cell.x].getWidth();
					int colX = 0;
					for (int colIx = 0; colIx < cell.x; ++colIx) {
						colX += columns[colIx].getWidth();
					}

					int fudgeY = OS.OSX ? 2 : 0;
					int offset = TreeView.depthOffset(selNode);
					offset += arrowImgSize.x + 4;
					
					int rowHeight = view().getItemHeight();
					rcCell = new Rectangle(colX + offset, cell.y * rowHeight - fudgeY, colWidth - offset, rowHeight + fudgeY);
					return rcCell;
				}
			};
			
			cellEdit.horizontalAlignment = SWT.LEFT;
			cellEdit.grabHorizontal = true;
		}

		txtEdit = new Text(view().tree(), SWT.BORDER);
		String fileName = resource.getName();
		txtEdit.setText(fileName);
		
		final Listener onText = new Listener() {
			@Override
			public void handleEvent(Event e) {
				switch(e.type) {
				// Measures the text as it will be after the edit, with e.start..e.end replaced by
				// e.text, and widens the editor to fit but never below the cell width; with
				// rcCell.x 120 and a client width of 400, the width is capped at 280.
				case SWT.Verify: {
					String newText = txtEdit.getText();
					String leftText = newText.substring(0, e.start);
					String rightText = newText.substring(e.end, newText.length());
					GC gc = new GC(txtEdit);
					Point size = gc.textExtent(leftText + e.text + rightText);
					gc.dispose();
					size = txtEdit.computeSize(size.x, SWT.DEFAULT);
					cellEdit.horizontalAlignment = SWT.LEFT;
					Rectangle rcTreeClient = tree.getClientArea();
					cellEdit.minimumWidth = Math.max(size.x, rcCell.width) + 2;
					// Keep the editor within the tree's client area.
					int left = rcCell.x;
					int right = rcTreeClient.x + rcTreeClient.width;
					cellEdit.minimumWidth = Math.min(cellEdit.minimumWidth, right - left);
					cellEdit.minimumHeight = size.y + 2;
					cellEdit.layout();
					break; }
				case SWT.Traverse: {
					switch (e.detail) {
					// syncExec from the UI thread runs the rename before the editor closes; an
					// IOException is shown, then control falls through so the editor is also
					// closed.
					case SWT.TRAVERSE_RETURN:
						String name = txtEdit.getText();
						tree.getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								if (tree == null || tree.isDisposed()) {
									return;
								}
								try {
									selNode.renameElement(role, name);
								} catch (IOException ex) {
									UiUtil.showError(ex.getLocalizedMessage());
								}
							}
						});
						//$FALL-THROUGH$
					case SWT.TRAVERSE_ESCAPE:
						// Cancels the traversal; disposal is deferred to asyncExec, and focus then
						// returns to the tree.
						e.doit = false;
						tree.getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								if (txtEdit == null || txtEdit.isDisposed()) {
									return;
								}
								txtEdit.dispose();
								view().tree().setFocus();
							}
						});
						break;
					}
					break; }
				// Losing focus discards the edit without renaming.
				case SWT.FocusOut: {
					hideCellEdit();
					break; }
				default:
					assert false;
				}
			}
		};

		// The extra character accounts for the separator, so for an extension of 3 characters the
		// last 4 are left unselected and only the base name is preselected.
		int extLength = FileUtil.getExtension(fileName).length();
		if (extLength > 0) {
			++extLength;
		}
		txtEdit.setSelection(0, fileName.length() - extLength);
		txtEdit.setFocus();
		txtEdit.setFont(view().getFont());
		
		int colIx = view().columnIndex(column);
		ScrollBar sbCommon = view().getVerticalBar();
		int scrollY = sbCommon.getSelection();
		// The row is the node's visible index minus the scroll position, and the scroll listener
		// below recomputes it so the editor follows the node.
		Point cell = new Point(colIx, view().getVisibleNodeIndex(selNode) - scrollY);
		cellEdit.setEditor(txtEdit, cell);
		txtEdit.addListener(SWT.FocusOut, onText);
		txtEdit.addListener(SWT.Traverse, onText);
		txtEdit.addListener(SWT.Verify, onText);

		Listener onScrollBar = new Listener() {
			@Override
			public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.Selection:
					if (txtEdit == null || txtEdit.isDisposed()) {
						return;
					}
					int scrollY = sbCommon.getSelection();
					Point cell = new Point(colIx, view().getVisibleNodeIndex(selNode) - scrollY);
					cellEdit.setEditor(txtEdit, cell);
					break;
				default:
					assert false;
				}
			}
		};
		sbCommon.addListener(SWT.Selection, onScrollBar);
		// However the editor is closed, its disposal detaches the scroll listener so it is not
		// left on the scrollbar.
		txtEdit.addListener(SWT.Dispose, ev -> {
			if (!sbCommon.isDisposed()) {
				sbCommon.removeListener(SWT.Selection, onScrollBar);
			}
		});
	}

	/**
	 * With SHIFT, startNode stays fixed and endNodeIx accumulates. With node 5 selected, the first
	 * shift+down sets endNodeIx 6 and startNode to node 5, then selects 5..6; the next gives 5..7.
	 * HOME and END use the list size as delta, which the clamping turns into the first or last
	 * index.
	 */
	private void scrollSelect(Event event) {
		int where = event.keyCode;
		
		EnumSet<Modifier> modifier = EnumSet.noneOf(Modifier.class);
		if (KeyUtil.hasMask(event, SWT.MOD2)) {
			modifier.add(Modifier.SHIFT);
		} else {
			startNode = null;
		}

		List<IDiffNode> viewables = model().getViewableSnapshot();
		if (viewables.isEmpty()) {
			return;
		}
		int delta = 0;
		boolean scroll = true;
		boolean goDown = true;
		switch (where) {
		case SWT.ARROW_UP:
			delta = -1;
			goDown = false;
			break;
		case SWT.ARROW_DOWN:
			delta = 1;
			break;
		case SWT.ARROW_LEFT:
			// Already collapsed? Go up one.
			if (!expandSelected(false)) {
				delta = -1;
			}
			break;
		case SWT.ARROW_RIGHT:
			// Already expanded? Go down one.
			if (!expandSelected(true)) {
				delta = 1;
			}
			break;
		case SWT.PAGE_UP:
			delta = -sbCommon.getPageIncrement();
			goDown = false;
			break;
		case SWT.PAGE_DOWN:
			delta = sbCommon.getPageIncrement();
			break;
		case SWT.HOME:
			delta = -viewables.size();
			goDown = false;
			break;
		case SWT.END:
			delta = viewables.size();
			goDown = false;
			break;
		default:
			scroll = false;
			break;
		}
		if (scroll) {
			List<IDiffNode> selNodes = model().getSelected();
			int startNodeIx = 0;
			if (selNodes.isEmpty()) {
				startNodeIx = 0;
			} else if (startNode == null) {
				// Without an anchor, moving down starts from the last selected node and moving up
				// from the first.
				int selNodeIx = goDown ? selNodes.size() - 1 : 0;
				IDiffNode selNode = selNodes.get(selNodeIx);
				// Fall back to searching the snapshot when the view index is unset.
				startNodeIx = selNode.getViewIndex();
				if (startNodeIx < 0) {
					startNodeIx = viewables.indexOf(selNode);
				}
			} else {
				startNodeIx = startNode.getViewIndex();
				if (startNodeIx < 0) {
					startNodeIx = viewables.indexOf(startNode);
				}
			}
			// While an anchor is held, the delta is applied to the previous end, not to the
			// anchor.
			endNodeIx = (startNode == null ? startNodeIx : endNodeIx) + delta;
			if (startNode == null && modifier.contains(Modifier.SHIFT)) {
				startNode = viewables.get(startNodeIx);
			}
			endNodeIx = Math.max(0, endNodeIx);
			endNodeIx = Math.min(endNodeIx, viewables.size() - 1);
			// Selects the end node with the same false second argument a plain click passes;
			// without SHIFT that is all.
			viewables.get(endNodeIx).setSelected(true, false);
			if (!modifier.contains(Modifier.SHIFT)) {
				return;
			}
			if (startNodeIx == endNodeIx) {
				// do nothing else
				return;
			}
			if (endNodeIx > startNodeIx) {
				selectRange(viewables, startNode, viewables.get(endNodeIx), false);
			} else {
				selectRange(viewables, viewables.get(endNodeIx), startNode, false);
			}
			view().redrawNow();
		}
	}
	
	/**
	 * Walks nodes in order, flipping select at each endpoint, so everything from the first
	 * endpoint met up to but not including the second is selected in the loop. The second endpoint
	 * is selected afterwards as last, or inside the loop if last came first. For first == last,
	 * select stays false and only last is selected. With cache, only nodes newly added to oldRange
	 * go to the update list.
	 */
	private void selectRange(List<IDiffNode> nodes, IDiffNode first, IDiffNode last, boolean cache) {
		boolean select = false;
		List<IDiffNode> updateNodes = new LinkedList<>();
		for (IDiffNode node : nodes) {
			if (node == first || node == last) {
				// Intentionally using == instead of .equals() to compare references.
				select = first != last && !select;
			}
			if (select) {
				((IDiffNodeImpl) node).setSelected(true, true, false);
				if (cache) {
					if (!oldRange.contains(node)) {
						oldRange.add(node);
						updateNodes.add(node);
					}
				} else {
					updateNodes.add(node);
				}
			}
		}
		((IDiffNodeImpl) last).setSelected(true, true, false);
		updateNodes.add(last);
		oldRange.add(last);
		view().updateSelection(updateNodes);
	}

	private void selectViewableRange(IDiffNode first, IDiffNode last) {
		selectRange(model().getViewableSnapshot(), first, last, false);
	}

	private void selectVisibleRange(IDiffNode first, IDiffNode last, boolean cache) {
		selectRange(view().visibleNodes(), first, last, cache);
	}
	
	/**
	 * With 100 viewable nodes and 25 fitting rows, the maximum is 100, the thumb is 25 and the
	 * page increment 24; an empty model resets the caches and leaves the scrollbar unchanged.
	 */
	public void updateScrollBar() {
		TreeView view = view();
		if (view == null ||
				tree == null || tree.isDisposed() ||
				sbCommon == null || sbCommon.isDisposed()) {
			return;
		}
		IStructDeltaModel sdModel = model();
		if (sdModel == null || sdModel.isEmpty()) {
			lastScrollbarMax = -1;
			lastScrollbarThumb = -1;
			return;
		}

		// Remember the node at the current top row before the scrollbar is
		// updated, so it can stay anchored when the snapshot changes.
		int oldSelection = sbCommon.getSelection();
		List<IDiffNode> viewableSnap = sdModel.getViewableSnapshot();
		int viewableCount = viewableSnap.size();
		IDiffNode anchorNode = (oldSelection >= 0 && oldSelection < viewableCount)
				? viewableSnap.get(oldSelection)
				: null;

		if (viewableCount != lastScrollbarMax) {
			sbCommon.setMaximum(viewableCount);
			lastScrollbarMax = viewableCount;
		}
		int page = view.maxVisibleRowCount(false);
		int thumb = Math.min(page, viewableCount);
		if (thumb != lastScrollbarThumb) {
			sbCommon.setThumb(thumb);
			int pageInc = thumb - 1;
			sbCommon.setPageIncrement(pageInc < 0 ? 0 : pageInc);
			lastScrollbarThumb = thumb;
		}
		// Arrow and wheel scrolling step three rows.
		sbCommon.setIncrement(3);

		// Locate the anchor node in the current snapshot and let
		// TreeViewportAnchor choose the new selection.
		int anchorIndex = -1;
		// A disposed anchor is treated as absent, so TreeViewportAnchor gets -1.
		if (anchorNode != null && !anchorNode.isDisposed()) {
			anchorIndex = view.viewIndexInCurrentSnapshot(anchorNode);
		}
		int newSel = TreeViewportAnchor.newSelection(
				anchorIndex, oldSelection, sbCommon.getMaximum(), sbCommon.getThumb());
		sbCommon.setSelection(newSel);
	}

	@Override
	public TreeView view() { return ((TreeView) super.view()); }
}
