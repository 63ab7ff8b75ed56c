package com.garmedor.structure.ui;

import static com.garmedor.Role.ANCESTOR;
import static com.garmedor.Role.FIRST;
import static com.garmedor.Role.SECOND;
import static com.garmedor.structure.ui.ColumnType.DATE;
import static com.garmedor.structure.ui.ColumnType.DIFFS;
import static com.garmedor.structure.ui.ColumnType.EXPAND;
import static com.garmedor.structure.ui.ColumnType.SIZE;

import com.garmedor.PrefHelper;
import com.garmedor.PrefKey;
import com.garmedor.Role;
import com.garmedor.StructureProperty;
import com.norvabex.util.ArrayHelper;
import com.norvabex.util.OSHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Instances of this class control the set of columns shown for a tree viewer.
 */
public abstract class TreeColumnManager
{
   /** Initial set of columns to apply to this viewer, or <code>null</code> if none. */
   protected StructureProperty[] initialProperties;

   /**
    * One shared instance, so removeListener in setViewer detaches exactly the object that
    * addListener registered.
    */
   private final Listener listener = new TreeColumnEventListener( this );

   /** The {@link FolderViewerComparator} to use for sorting nodes in the viewer. */
   protected FolderViewerComparator comparator;

   /** Whether the tree should show a difference bar column or not. */
   private boolean showDiffsColumn = true;

   /** The ordered set of {@link Role}s for which columns should be shown. */
   private Role[] roles;

   /** The role of the column last clicked, or <code>null</code> if none. */
   private Role focusRole;
   /**
    * Null until setDisclosureColumnText is called; every expand column created afterwards takes
    * this text.
    */
   private String disclosureColumnText;

   /** The {@link TreeViewer} using this column manager. */
   TreeViewer viewer;

   /**
    * Returns the column manager attached to the given tree control, or
    * <code>null</code> if none.
    * 
    * @param tree the {@link Tree} control to check
    * @return the {@link TreeColumnManager}, or <code>null</code> if not set
    */
   public static TreeColumnManager get( final Tree tree )
   {
      // The key is written and cleared only in setViewer, so this returns null for a tree whose
      // viewer was never attached or was detached.
      return (TreeColumnManager)tree.getData( "treeColumnManager" ); //$NON-NLS-1$
   }

   /**
    * Handles a change in global preferences affecting columns.
    * 
    * @param event the {@link PropertyChangeEvent} from the property change
    * @param includeAncestor whether to apply changes to the ancestor columns too
    * @return whether any changes were made
    */
   public boolean columnVisibilityChanged( final PropertyChangeEvent event,
                                           final boolean includeAncestor )
   {
      boolean changed = false;

      if (isReady())
      {
         final String key = event.getProperty();
         // Only the date and size keys are handled; any other key leaves the columns untouched and
         // returns false.
         if (key.equals( PrefKey.D_SHOW_DATE_COLUMN.toString() )
             || key.equals( PrefKey.D_SHOW_SIZE_COLUMN.toString() ))
         {
            for (final Role role : roles)
            {
               // Ancestor columns keep their visibility unless the caller asks for them.
               if (!includeAncestor && (role == ANCESTOR)) continue;

               final boolean visible = ((IPreferenceStore)event.getSource()).getBoolean( key );
               final TreeColumnEx column = getColumn( role, ColumnType.fromPrefKey( key ) );
               if (column == null) continue;
               column.setVisible( visible );
               changed = true;
            }
         }
      }

      // Showing a column does not restore its width, so a resize is needed after any visibility
      // change.
      if (changed) resizeColumns();

      return changed;
   }

   /**
    * Configures the column manager for the given parameters.
    * 
    * @param viewer the tree viewer to which this will be applied
    * @param viewerRole the role of the tree viewer to which this will be applied
    * @param hasRoot whether an ancestor is present
    * @param orientation the orientation of the structure editor
    * @return whether the set of roles changed
    */
   public boolean configure( final TreeViewer viewer, final Role viewerRole,
                             final boolean hasRoot, final int orientation )
   {
      boolean changed = false;
      Role[] configRoles = null;
      // A null configRoles leaves the current roles as they are. For example, an ancestor viewer
      // with no root keeps its previous roles.
      if (viewerRole == ANCESTOR)
      {
         // Only set up column for ancestor node if there is one
         // and if the layout orientation accommodates it
         if (hasRoot && ((orientation & 256) == 256))
         {
            configRoles = new Role[] { viewerRole };
         }
      }
      else if (viewerRole == FIRST)
      {
         // The first viewer accepts only 256, 512 and 768; any other orientation throws. 768 has
         // both the 256 and 512 bits set, so the ancestor and second viewers get no roles of their
         // own from it.
         switch (orientation)
         {
         case 256:
         {
            configRoles = new Role[] { viewerRole };
            break;
         }
         case 512:
         {
            // Include a column for the ancestor if there is one
            if (hasRoot)
            {
               configRoles = new Role[] { FIRST, ANCESTOR, SECOND };
            }
            else
            {
               configRoles = new Role[] { FIRST, SECOND };
            }
            break;
         }
         case 768:
         {
            configRoles = new Role[] { FIRST, SECOND };
            break;
         }
         default:
         {
            throw new IllegalStateException( "orientation" ); //$NON-NLS-1$
         }
         }
      }
      else if (viewerRole == SECOND)
      {
         // Only set up column for second node if the 512 orientation bit is not set
         if ((orientation & 512) != 512)
         {
            configRoles = new Role[] { viewerRole };
         }
      }

      // Roles are replaced only when they differ, because setRoles rebuilds the columns.
      if ((configRoles != null) && !ArrayHelper.equals( getRoles(), configRoles ))
      {
         setRoles( configRoles );
         changed = true;
      }

      // The viewer is attached even when the roles are unchanged.
      setViewer( viewer );

      return changed;
   }

   /**
    * Creates and initializes a new {@link TreeColumn} bound to the given role.
    * 
    * @param style the style of the new {@link TreeColumn}
    * @param index the index at which to insert the column
    * @param role the {@link Role} to which the column will be bound
    * @param columnType the {@link ColumnType} of the column
    * @return the new column
    */
   private TreeColumnEx createColumn( final int style, final int index, final Role role,
                                      final ColumnType columnType )
   {
      final TreeColumnEx column = new TreeColumnEx( getTree(), style, index, role, columnType );
      column.setResizable( true );

      final String title = columnType.title();
      if (title.length() > 0)
      {
         column.setText( title );

         // Only date and size columns with a title read their visibility from the global
         // preferences; all others start visible.
         if ((columnType == DATE) || (columnType == SIZE))
         {
            column.setVisible( PrefHelper.getGlobalPrefs().getBoolean( columnType.prefKey() ) );
         }
      }

      // Clicking to sort is wired only if a comparator exists when the column is created; later
      // columns pick up a comparator set in the meantime.
      if (comparator != null)
      {
         column.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected( final SelectionEvent e )
            {
               sortByColumn( column );
            }
         } );
      }

      return column;
   }

   /**
    * Adjusts the {@link TreeColumn} set to account for new or removed roles.
    */
   private void updateColumns()
   {
      // Once ready, at least one role exists. After the loops below every role has at least its
      // expand column, so column 0 exists for the final sort call. If that column is already the
      // sort column, the call reverses the current direction.
      if (!isReady()) return;

      final Tree tree = getTree();
      final TreeColumn[] columns = tree.getColumns();

      final boolean[] columnsCreated = new boolean[roles.length];

      // Columns come from a snapshot. A column whose role is no longer listed is disposed, and
      // each role that still has columns is marked so it is not built again.
      for (int i = (columns.length - 1); 0 <= i; --i)
      {
         boolean obsolete = true;
         final TreeColumnEx column = (TreeColumnEx)columns[i];

         for (int j = 0; j < roles.length; ++j)
         {
            if (column.role == roles[j])
            {
               obsolete = false;
               columnsCreated[j] = true;
               break;
            }
         }

         if (obsolete) column.dispose();
      }

      for (int i = 0; i < roles.length; ++i)
      {
         if (!columnsCreated[i])
         {
            final int index;
            if (i == 0)
            {
               // The first role has no predecessor, so its new columns go after any columns that
               // remain.
               index = tree.getColumnCount();
            }
            else
            {
               // Later roles go right after the previous role's block. For example, a previous
               // block starting at 0 with 4 columns gives index 4.
               final Point r = getColumnIndexRange( roles[i - 1] );
               index = (r.x + r.y);
            }

            addRoleColumns( roles[i], index );
         }
      }

      // Ensure sort column
      sortByColumn( (TreeColumnEx)getTree().getColumns()[0] );
   }

   /**
    * Sets the initial set of columns to show.
    * 
    * @param properties an array whose elements denote properties to add
    *           as columns, or <code>null</code> if no columns should be added
    */
   public void setInitialColumns( final StructureProperty[] properties )
   {
      initialProperties = (properties == null) ? null : properties.clone();
   }

   /**
    * Returns whether the tree should show a difference bar column or not.
    * 
    * @return whether a difference bar column should be shown
    */
   public boolean getShowDiffsColumn()
   {
      return showDiffsColumn;
   }

   /**
    * Sets whether the tree should show a difference bar column or not.
    * 
    * @param show whether to show a difference bar column
    */
   public void setShowDiffsColumn( final boolean show )
   {
      showDiffsColumn = show;
   }

   /**
    * Sets a collection of {@link StructureProperty}s to show as columns.
    * 
    * @param role the role for which to create columns
    * @param properties an array whose elements denote properties to add
    *           as columns
    * @param resize whether to resize the columns if any were added
    * @return the number of properties newly added
    */
   public int createColumns( final Role role, final StructureProperty[] properties,
                             final boolean resize )
   {
      final Point r = getColumnIndexRange( role );
      // Property i is placed at position i of the role's block, so position 0 stays the expand
      // column and properties[0] never gets a column here.
      int columnCount = r.y;

      // Except for the second role, don't count the trailing diff column
      if ((role != SECOND) && (1 < columnCount))
      {
         // A single column is the expand column. Only the second role never has a diffs column, so
         // for every other role a trailing diffs column is skipped. For example, expand, two
         // properties and diffs give a count of 4, reduced to 3.
         if (getColumnType( r.x + columnCount - 1 ) == DIFFS) --columnCount;
      }

      int addedColumns = 0;

      if (properties.length > columnCount)
      {
         // New columns go before the diffs column. With r.x 0, a count of 3 and 5 properties,
         // columns are inserted at 3 and 4.
         for (int i = columnCount; i < properties.length; ++i)
         {
            final StructureProperty property = properties[i];
            final ColumnType columnType = ColumnType.fromTitle( property );
            final TreeColumn column = createColumn( SWT.LEFT, r.x + i, role, columnType );
            column.setData( property );
            column.setText( columnType.title() );

            ++addedColumns;
         }
      }

      if (resize && (0 < addedColumns))
      {
         resizeColumns();
      }

      return addedColumns;
   }

   /**
    * Adds a default set of columns for the given <var>role</var>.
    * 
    * @param role the role for which to add columns
    * @param baseColumnIndex the base index within the Tree at which to start
    *           adding columns
    */
   private void addRoleColumns( final Role role, final int baseColumnIndex )
   {
      int i = baseColumnIndex;
      final TreeColumnEx expandColumn = createColumn( SWT.LEFT, i++, role, EXPAND );

      int size = 0;
      if ((initialProperties != null) && (0 < initialProperties.length))
      {
         // Only the expand column exists yet, so the count is 1 and creation starts at
         // properties[1].
         size += createColumns( role, initialProperties, false );
      }

      if ((role != SECOND) && getShowDiffsColumn())
      {
         // The diffs column follows the expand and property columns. For example, base 0 with 2
         // properties puts it at 3.
         createColumn( SWT.CENTER, i + size, role, DIFFS );
      }

      expandColumn.setText( getDisclosureColumnText( i ) );

      initializeColumnWidths( role );
   }

   /**
    * Disposes of any resources associated with this {@link TreeColumnManager}.
    */
   public void dispose()
   {
      // Removes the tree's data key and mouse listeners. The updateColumns call that follows does
      // nothing because the viewer is then null.
      setViewer( null );
   }

   protected TreeColumnEx getColumn( final Role role, final ColumnType type )
   {
      for (final TreeColumnEx column : columnsFor( role ))
      {
         if (column.type() == type) return column;
      }

      return null;
   }

   /**
    * Returns the extent of the columns assigned to the given <var>role</var>.
    * 
    * @param role the {@link Role} to check
    * @return an {@link Point} in which the x-value is the index within the Tree
    *         of the first column, and the y-value is the total number of
    *         columns for the given role.
    */
   public Point getColumnIndexRange( final Role role )
   {
      final TreeColumn[] columns = getTree().getColumns();
      final Point r = new Point( -1, 0 );
      for (int i = 0; i < columns.length; ++i)
      {
         if (((TreeColumnEx)columns[i]).role == role)
         {
            if (r.x == -1) r.x = i;
            r.y++;
         }
      }
      // A role with no columns reports (0, 0), so callers insert at the front of the tree.
      if (r.x == -1) r.x = 0;

      return r;
   }

   /**
    * Returns the {@link Role} of the column at the given index.
    * 
    * @param index the index of the column whose role is desired
    * @return the {@link Role} of the column
    */
   public Role getColumnRole( final int index )
   {
      return ((TreeColumnEx)getTree().getColumn( index )).role;
   }

   private TreeColumnEx[] columnsFor( final Role role )
   {
      final TreeColumn[] columns = getTree().getColumns();
      final List< TreeColumnEx > v = new ArrayList<>();
      for (final TreeColumn treeColumn : columns)
      {
         final TreeColumnEx column = (TreeColumnEx)treeColumn;
         if (column.role == role) v.add( column );
      }

      return v.toArray( new TreeColumnEx[v.size()] );
   }

   public ColumnType getColumnType( final int index )
   {
      // Checked only when assertions are enabled, and only the upper bound.
      assert index < getTree().getColumnCount();

      return ((TreeColumnEx)getTree().getColumn( index )).type;
   }

   public String getDisclosureColumnText( final int baseIndex )
   {
      return disclosureColumnText;
   }

   public Role getFocusRole()
   {
      return focusRole;
   }

   /**
    * Counts the number of hidden columns for the first role.
    * 
    * @return the number of hidden columns of the first role
    */
   private int countHiddenColumns()
   {
      int hidden = 0;
      for (final TreeColumnEx column : columnsFor( roles[0] ))
      {
         if (!column.visible) ++hidden;
      }
      return hidden;
   }

   /**
    * Returns the {@link Role} for which the column containing the
    * <var>point</var> is assigned, or <code>null</code> if none.
    * 
    * @param point the Point to check
    * @return the {@link Role} whose column contains <var>point</var>
    */
   public Role getRole( final Point point )
   {
      final TreeColumn[] columns = getTree().getColumns();

      int base = 0, width;
      Role role = null;
      for (final TreeColumn column : columns)
      {
         width = column.getWidth();
         // Widths are summed in index order. Zero-width (hidden) columns never match, and a point
         // past the last column yields null.
         if ((base <= point.x) && (point.x < (base + width)))
         {
            role = ((TreeColumnEx)column).role;
            break;
         }
         base += width;
      }

      return role;
   }

   public Role[] getRoles()
   {
      // Returns a copy, or an empty array when unset, so configure compares against an empty
      // array.
      return (roles != null) ? roles.clone() : new Role[0];
   }

   /**
    * Returns the {@link FolderViewerComparator} used by the folder viewer using
    * this configuration.
    * 
    * @return the {@link FolderViewerComparator}, or <code>null</code> if not
    *         configured
    */
   public FolderViewerComparator getViewerComparator()
   {
      return comparator;
   }

   /**
    * Returns the {@link Tree} control in use.
    * 
    * @return the {@link Tree}
    */
   public final Tree getTree()
   {
      return viewer.getTree();
   }

   private void handleTreeEvent( final Event event )
   {
      final Tree tree = (Tree)event.widget;
      // A click outside any item or cell clears the focus role.
      final TreeItem item = tree.getItem( new Point( event.x, event.y ) );
      if (item != null)
      {
         final TreeColumn[] columns = tree.getColumns();

         for (int i = 0; i < columns.length; ++i)
         {
            final Rectangle rect = item.getBounds( i );
            if ((rect.x <= event.x) && (event.x < (rect.x + rect.width)))
            {
               updateFocusRole( ((TreeColumnEx)columns[i]).role );
               return;
            }
         }
      }

      updateFocusRole( null );
   }

   /**
    * Sets the initial widths of the columns for the given role.
    * 
    * @param role the {@link Role} whose columns were created
    */
   protected abstract void initializeColumnWidths( final Role role );

   private boolean isReady()
   {
      if (viewer == null) return false;

      final Tree tree = getTree();
      if ((tree == null) || tree.isDisposed()) return false;

      if (roles == null) return false;
      if (roles.length == 0) return false;

      return true;
   }

   /**
    * Resizes the tree columns for the current set of roles.
    */
   public void resizeColumns()
   {
      if (isReady())
      {
         final int roleCount = roles.length;
         // Integer division of the client width among roles; on Cocoa the hidden-column count of
         // roles[0] is subtracted. For example, width 900, 3 roles and 2 hidden columns give 298.
         final int width = getTree().getClientArea().width
                           / roleCount
                           - (OSHelper.IS_COCOA ? countHiddenColumns() : 0);

         // Move some "width" to the first column (for difference bars)
         int margin = 0;
         final TreeColumnEx marginColumn = getColumn( Role.FIRST, ColumnType.DIFFS );
         if (marginColumn != null) margin = marginColumn.getDefaultWidth();

         for (final Role role : roles)
         {
            int columnWidth = width;

            // The first role gains half the first diffs column's default width and the second
            // loses it, so the total stays close to the client width. For example, a margin of 40
            // gives 320 and 280 from a width of 300.
            if (1 < roleCount)
            {
               if (role == Role.FIRST)
                  columnWidth += margin / 2;
               else if (role == Role.SECOND) columnWidth -= margin / 2;
            }

            final TreeColumnEx[] columns = columnsFor( role );
            if (0 < columns.length) resizeColumns( columns, columnWidth );
         }
      }
   }

   public abstract void resizeColumns( final TreeColumnEx[] columns, final int width );

   /**
    * Sets the text for the column used to provide disclosure capability for
    * tree elements.
    * 
    * @param text the text to use
    */
   public void setDisclosureColumnText( final String text )
   {
      disclosureColumnText = text;
   }

   private void updateFocusRole( final Role role )
   {
      if (focusRole != role)
      {
         focusRole = role;
         // A null focus role is not passed on, so the comparator keeps the last non-null role.
         if ((focusRole != null) && (comparator != null))
            comparator.setFocusRole( focusRole );
         if (viewer != null)
         {
            final Tree tree = getTree();
            // Sends a synthetic FocusIn or FocusOut, matching the tree's current focus, so focus
            // listeners react to the role change.
            tree.notifyListeners( (tree.isFocusControl() ? SWT.FocusIn : SWT.FocusOut), null );
         }
      }
   }

   /**
    * Sets the {@link Role}s for which columns should be shown.
    * 
    * @param rolesIn the roles in order of appearance
    */
   public void setRoles( final Role[] rolesIn )
   {
      if (rolesIn != null)
      {
         // Checked only when assertions are enabled.
         for (final Role role : rolesIn)
            assert role != null;
      }

      if (!ArrayHelper.equals( roles, rolesIn ))
      {
         roles = (rolesIn == null) ? null : rolesIn.clone();

         if (roles != null)
         {
            boolean removeFocus = true;
            for (final Role role : roles)
            {
               if (role == focusRole)
               {
                  removeFocus = false;
               }
            }
            // Clears the focus role when it is no longer among the roles.
            if (removeFocus) updateFocusRole( null );
         }
         else
         {
            updateFocusRole( null );
         }
         updateColumns();
      }
   }

   private void setViewer( final TreeViewer v )
   {
      if (viewer != v)
      {
         if (viewer != null)
         {
            final Tree tree = getTree();
            // If the old tree is already disposed, nothing is detached from it, but the new viewer
            // is still stored.
            if (!tree.isDisposed())
            {
               assert this == tree.getData( "treeColumnManager" ); //$NON-NLS-1$

               tree.setData( "treeColumnManager", null ); //$NON-NLS-1$
               tree.removeListener( SWT.MouseDown, listener );
               tree.removeListener( SWT.MouseUp, listener );
            }
         }

         viewer = v;

         if (viewer != null)
         {
            final Tree tree = getTree();
            // If the new tree is disposed, the viewer stays stored but no listeners or data key
            // are attached.
            if (tree.isDisposed()) return;

            viewer.setComparator( comparator );
            tree.setData( "treeColumnManager", this ); //$NON-NLS-1$
            tree.addListener( SWT.MouseDown, listener );
            tree.addListener( SWT.MouseUp, listener );
         }

         // Rebuilds the columns on the new tree for the current roles.
         updateColumns();
      }
   }

   /**
    * Updates the folder viewer after a column sort request.
    * 
    * @param column the {@link TreeColumn} to sort by
    */
   private void sortByColumn( final TreeColumnEx column )
   {
      if (comparator == null) return;

      // Difference bar columns are never sortable.
      if (column.type == DIFFS) return;

      final Tree tree = getTree();
      // Held in an array so the Runnable below can read a value computed after its declaration.
      final int[] sortDirection = new int[] { tree.getSortDirection() };

      // Clicking the current sort column reverses the direction; any other column starts from its
      // type's own direction.
      if (viewer.getTree().getSortColumn() == column)
      {
         sortDirection[0] = (sortDirection[0] == SWT.UP) ? SWT.DOWN : SWT.UP;
      }
      else
      {
         sortDirection[0] = column.type.sortDirection();
      }

      // Runs synchronously on the current display, with a busy cursor shown.
      BusyIndicator.showWhile( null, new Runnable() {
         public void run()
         {
            comparator.setFocusRole( column.role );
            comparator.setColumnType( column.type(), sortDirection[0] );
            tree.setSortDirection( sortDirection[0] );
            tree.setSortColumn( column );
            // The expanded elements are captured before refresh and reapplied after it, so the
            // user's expansion survives the re-sort.
            final Object[] expandedObjects = viewer.getExpandedElements();
            viewer.refresh();
            viewer.setExpandedElements( expandedObjects );
         }
      } );
   }

   /**
    * Handles an SWT event delivered to the tree control.
    * 
    * @param event the SWT {@link Event}
    */
   void handleEvent( final Event event )
   {
      handleTreeEvent( event );
   }

   /**
    * An extension to {@link TreeColumn} implementing a few extra operations.
    */
   public static final class TreeColumnEx extends TreeColumn
   {
      public final Role role;
      public final ColumnType type;
      private int defaultWidth;
      /**
       * Tracks visibility that TreeColumn itself lacks; hidden means zero width and not resizable.
       */
      boolean visible = true;

      /**
       * Constructs a new instance of this class.
       */
      public TreeColumnEx( final Tree parent, final int style, final int index, final Role role,
                           final ColumnType columnType )
      {
         super( parent, style, index );

         this.role = role;
         this.type = columnType;
      }

      /*
       * Overridden to remove sub-class check.
       * @see org.eclipse.swt.widgets.TreeColumn#checkSubclass()
       */
      @Override
      protected void checkSubclass()
      {}

      public int getDefaultWidth()
      {
         return defaultWidth;
      }

      public boolean isVisible()
      {
         return visible;
      }

      public void setDefaultWidth( final int defaultWidth )
      {
         this.defaultWidth = defaultWidth;
      }

      /*
       * Hides a column by collapsing it to zero width and making it
       * non-resizable; showing it makes it resizable again.
       */
      public void setVisible( final boolean visible )
      {
         this.visible = visible;
         // Showing again does not restore the width; the caller must resize.
         if (visible == false) setWidth( 0 );
         setResizable( visible );
      }

      public ColumnType type()
      {
         return type;
      }
   }
}
