/*
 * Shows and edits the folder-comparison filters in a preference page built on the base filters
 * page, listing only folder filters in a three-column table. The toolbar's New button opens a
 * drop-down menu of filter types, and each entry opens a filter dialog for a new filter of that
 * type; Edit opens the same dialog for the selected filter. All changes go to the overlay filter
 * set, which keeps the ordering used by Up and Down. The overlay is written to the active filters
 * only when the page is confirmed. Each selection change in the table recomputes which toolbar
 * items are enabled.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.AddonInfoUtil;
import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.DocType;
import com.garmedor.FilterTable;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.script.Filter;
import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.StructContextId;
import com.garmedor.text.Filters;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.BaseFiltersPrefPage;
import com.norvabex.util.OS;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolItem;

public class FolderFiltersPrefPage extends BaseFiltersPrefPage {
    
    /**
     * Drop-down of filter types shown under the New tool item; created in addToolBarItems and
     * disposed in dispose.
     */
    private Menu menu;

    /**
     * Adds a wrapping information label under the table.
     */
    protected void addFilterControls(Composite cmpFilter) {
        Label lblExample = new Label(cmpFilter, SWT.WRAP);
        GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        // On GTK the width hint is a fixed 400 pixels; elsewhere it uses the table's current
        // width, so filterTable must already exist when this runs.
        gridData.widthHint = OS.GTK ? 400 : filterTable.getBounds().width;
        lblExample.setLayoutData(gridData);

        lblExample.setText(StructMsg.FolderFiltersPrefPage_info);
    }
    
    /**
     * Builds the New drop-down menu and appends a spacer, Down and Up to the toolbar; the New item
     * is looked up by the id that the base page gave it.
     */
    protected void addToolBarItems() {
        final ToolItem itemNew = toolBar.getItem(Item.NEW.id());
        
        menu = new Menu(toolBar);
        
        MenuItem header = new MenuItem(menu, SWT.PUSH);
        header.setText(FolderFilter.Type.PATH.toString());
        header.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                showFilterDialog(true, FolderFilter.Type.PATH);
            }
        });

        header = new MenuItem(menu, SWT.PUSH);
        header.setText(FolderFilter.Type.TIME.toString());
        header.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                showFilterDialog(true, FolderFilter.Type.TIME);
            }
        });

        header = new MenuItem(menu, SWT.PUSH);
        header.setText(FolderFilter.Type.SIZE.toString());
        header.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                showFilterDialog(true, FolderFilter.Type.SIZE);
            }
        });

        header = new MenuItem(menu, SWT.PUSH);
        header.setText(FolderFilter.Type.ATTRIBUTE.toString());
        header.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                showFilterDialog(true, FolderFilter.Type.ATTRIBUTE);
            }
        });

        // The ALIGN entry is added only when the capability is presented; if it is not offered, it
        // is shown disabled with a suffix built from the capability's editions.
        if (Capability.ALIGN_FILTERS.isPresented()) {
            header = new MenuItem(menu, SWT.PUSH);
            String label = FolderFilter.Type.ALIGN.toString();
            if (! Capability.ALIGN_FILTERS.isOffered()) {
                header.setText(label + AddonInfoUtil.constructSuffix(Capability.ALIGN_FILTERS.editions()));
                header.setEnabled(false);
            }
            else {
                header.setText(label);
            }
            header.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    showFilterDialog(true, FolderFilter.Type.ALIGN);
                }
            });
        }

        // Opens the type menu with its top-left corner at the bottom-left corner of the New item,
        // converted to display coordinates.
        itemNew.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                Rectangle rcItem = itemNew.getBounds();
                Point ptBottomLeft = toolBar.toDisplay(rcItem.x, rcItem.y + rcItem.height);
                menu.setLocation(ptBottomLeft);
                menu.setVisible(true);
            }});
        
        // A 60-pixel separator holding an empty label acts as a gap between the base items and the
        // move buttons.
        ToolItem itemSeparator = new ToolItem(toolBar, SWT.SEPARATOR);
        itemSeparator.setWidth(60);
        itemSeparator.setControl(new Label(toolBar, SWT.NONE));
        
        // Down is added before Up, so Down comes first on the toolbar.
        ToolItem itemDown = new ToolItem(toolBar, SWT.PUSH);
        itemDown.setText(StructMsg.FolderFiltersPrefPage_down);
        itemDown.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                moveUpDown(false);
            }
        });
        
        ToolItem itemUp = new ToolItem(toolBar, SWT.PUSH);
        itemUp.setText(StructMsg.FolderFiltersPrefPage_up);
        itemUp.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                moveUpDown(true);
            }
        });
    }

    /**
     * Registers the page's help context on the parent before the base page builds its contents.
     */
    @Override
    protected Control createContents(Composite parent) {
        UiUtil.setHelpContextId(parent, StructContextId.FOLDER_FILTERS_PREF_PAGE);
        return super.createContents(parent);
    }

    protected void createFilterTable(Composite parent) {
        // Builds the table over the overlay filters, so edits show up before they are committed.
        filterTable = new FilterTable(parent, SWT.NONE, overlayFilters()) {
            protected String getColumnText(Object element, int columnIndex) {
                IFolderFilter filter = (IFolderFilter)element;
                
                // Column indexes follow the column order created in setupTable: expression,
                // target, action.
                switch (columnIndex) {
                case 0:
                    return filter.getDisplayExpression();
                case 1:
                    return filter.target().toString();
                case 2:
                    return filter.action().toString();
                default:
                    assert false;
                    return "";
                }
            }
            // Drops non-folder filters so the table lists only folder filters.
            protected Object[] getFilterElements(List<IFilter> filters) {
                return getFolderFilters(filters).toArray();
            }
            // Column weights 64, 20 and 16 add up to 100, so each weight is the column's share of
            // the table width in percent.
            protected void setupTable(Table table) {
                TableColumn column;
                
                column = new TableColumn(table, SWT.LEFT);
                column.setText(StructMsg.FolderFiltersPrefPage_filter);
                tcLayout.setColumnData(column, new ColumnWeightData(64));
                
                column = new TableColumn(table, SWT.LEFT);
                column.setText(StructMsg.FolderFiltersPrefPage_target);
                tcLayout.setColumnData(column, new ColumnWeightData(20));
                
                column = new TableColumn(table, SWT.LEFT);
                column.setText(StructMsg.FolderFiltersPrefPage_action);
                tcLayout.setColumnData(column, new ColumnWeightData(16));
            }
        };
        filterTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // Each selection change recomputes which toolbar items are enabled.
        filterTable.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                updateToolBarItems();
            }});
    }

    /**
     * Disposes the menu this page created and clears the field before the base page disposes its
     * own resources.
     */
    @Override
    public void dispose() {
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
        super.dispose();
    }

    protected DocType docType() {
        return DocType.FOLDER;
    }

    /**
     * Keeps the original order and drops every filter that is not an IFolderFilter; for an empty
     * input it returns an empty list.
     */
    private List<IFolderFilter> getFolderFilters(List<IFilter> filters) {
        List<IFolderFilter> folderFilters = new ArrayList<IFolderFilter>(filters.size());
        
        for (IFilter filter : filters)
            if (filter instanceof IFolderFilter)
                folderFilters.add((IFolderFilter)filter);
        return folderFilters;
    }
    
    protected IFilters getGlobalFilters() {
        return App.instance().filterBoss().getDefaultFilters(DocType.FOLDER);
    }
    
    protected int getNewItemStyle() {
        return SWT.DROP_DOWN;
    }
    
    protected void handleEdit() {
        showFilterDialog(false, null);
    }
    
    /**
     * Places the type menu the same way the New item's selection listener does.
     */
    protected void handleNew(ToolItem item) {
        Rectangle rcItem = item.getBounds();
        Point ptBottomLeft = toolBar.toDisplay(rcItem.x, rcItem.y + rcItem.height);
        menu.setLocation(ptBottomLeft);
        menu.setVisible(true);
    }
    
    /**
     * Does nothing when there is no selection. Otherwise it moves the filter within the overlay
     * set, then refreshes the table and selects the moved filter again so that repeated clicks
     * keep acting on it.
     */
    private void moveUpDown(boolean moveUp) {
        IFilter filter = selectedFilter();
        if (filter != null) {
            Filters.moveUpDown(overlayFilters(), (Filter)filter, moveUp);
            updateToolBarItems();
            filterTable.refresh(null);
            filterTable.setSelection(filter);
        }
    }
    
    public void performHelp() {
        UiUtil.showHelp("folder-comparisons-filters", UiUtil.HelpContext.PREF_PAGE);
    }

    public boolean performOk() {
        return commitOverlayToActiveFilters();
    }
    
    @Override
    protected FolderFilter selectedFilter() {
        return (FolderFilter)super.selectedFilter();
    }
    
    /**
     * With createNew the type picks the new filter's kind and oldFilter is null; on edit, the
     * selected filter is passed and the type is null.
     */
    protected void showFilterDialog(boolean createNew, FolderFilter.Type filterType) {
        FolderFilter oldFilter = createNew ? null : selectedFilter();
        FolderFilterDialog dlg = new FolderFilterDialog(getShell(), getPreferenceStore(), oldFilter, filterType);
        if (dlg.open() == Dialog.OK) {
            FolderFilter newFilter = dlg.filter();
            // A confirmed dialog that yields no filter returns at once, skipping the refresh and
            // the focus reset below.
            if (newFilter == null) {
                return;
            }
            
            IFilters filters = overlayFilters();
            // For a new filter, indexOf(null) finds no match in a list without nulls, so the
            // filter is appended. An edited filter replaces the old one at the same position,
            // which keeps its place in the evaluation order.
            int oldFilterIx = filters.getAllAsList().indexOf(oldFilter);
            if (oldFilterIx != -1) {
                filters.remove(oldFilterIx);
                filters.add(newFilter, oldFilterIx);
            }
            else {
                filters.add(newFilter);
            }
            filterTable.refresh(null);
            filterTable.setSelection(newFilter);
        }
        // Focus returns to the table after both OK and Cancel.
        filterTable.setFocus();
    }

    /**
     * Returns at once if the toolbar has been disposed, since selection events can still arrive
     * while the page is being torn down.
     */
    protected void updateToolBarItems() {
        if (toolBar.isDisposed())
            return;
        
        IFilter filter = selectedFilter();
        boolean enabled = false;
        int filterIx;
        int filterCount;
        
        if (filter != null) {
            IFilters filters = overlayFilters();
            List<IFolderFilter> folderFilters = getFolderFilters(filters.getAllAsList());
            
            // The index is taken among folder filters only, which matches the rows of the table.
            filterIx = folderFilters.indexOf(filter);
            filterCount = folderFilters.size();
            enabled = filterIx > 0;
        }
        else {
            filterIx = -1;
            filterCount = 0;
        }
        
        // Example: with four folder filters and the one at index 2 selected, Edit and Delete are
        // enabled (2 > 0), Up is enabled (2 > 1) and Down is enabled (2 < 3). With no selection,
        // all four are disabled.
        for (ToolItem item : toolBar.getItems()) {
            int itemIx = toolBar.indexOf(item);
            if (itemIx == Item.EDIT.id() || itemIx == Item.DELETE.id())
                item.setEnabled(enabled);
            else if (itemIx == Item.UP.id()) {
                item.setEnabled(filterIx > 1);
            }
            else if (itemIx == Item.DOWN.id()) {
                item.setEnabled(enabled && filterIx < filterCount - 1);
            }
        }
    }

}
