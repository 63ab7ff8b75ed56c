/*
 * Builds the collapsible "Actions" panel of a delta view. It has Expand, Show and Select sections
 * of buttons and chips bound to actions that are looked up by id in the view's controller. When
 * the FOLDER_SYNC capability is presented it also adds a Sync section of two toolbars, and the
 * client grid gets four columns instead of three. The Show chips are kept in chips so that the
 * onColors listener on DeltaColor can redraw them. The sync actions returned by syncActions share
 * the onAction listener, and dispose removes both listeners before the base class disposes the
 * widgets.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.BoldFontCache;
import com.garmedor.Capability;
import com.garmedor.PrefKey;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.INodeFilter.Criterion;
import com.garmedor.structure.ui.actions.Expand;
import com.garmedor.structure.ui.actions.Select;
import com.garmedor.structure.ui.actions.StructAction;
import com.garmedor.ui.ActionButton;
import com.garmedor.ui.ActionController;
import com.garmedor.ui.BaseExpandable;
import com.garmedor.ui.DeltaChip;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.SemanticDefaults;
import com.norvabex.jface.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class FolderActionsExpandable extends BaseExpandable
{
	private static final boolean USE_TBAR = true;

	/**
	 * syncActions returns this list whenever it is not empty; dispose clears it.
	 */
	final List<IAction> actions = new ArrayList<IAction>(5);
	private final List<DeltaChip> chips = new ArrayList<DeltaChip>(5);
	/**
	 * Redraws each chip so its dot asks dotColor again; disposed chips are skipped, since
	 * redrawing a disposed SWT widget throws.
	 */
	private final IPropertyChangeListener onColors = (event) -> {
		for (DeltaChip chip : chips)
		{
			if (!chip.isDisposed())
				chip.redraw();
		}
	};
	private DeltaColor deltaColor;
	private Button btnSync;
	private Combo cbChooseSync;
	/**
	 * Acts only on CHECKED changes. When a sync action becomes checked, its index in syncActions
	 * plus one selects the combo entry, because combo index 0 is not tied to any action; the third
	 * action, for example, selects index 3. updateUI runs on both check and uncheck.
	 */
	private IPropertyChangeListener onAction = new IPropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			String property = event.getProperty();
			if (property.equals(IAction.CHECKED))
			{
				IAction action = (IAction) event.getSource();
				if (action.isChecked())
				{
					// select the combo entry matching the checked sync action
					List<IAction> actions = syncActions();
					int actIx = actions.indexOf(action);
					// An action missing from the sync list leaves the combo and button untouched.
					if (actIx != -1)
					{
						cbChooseSync.select(actIx + 1);
						btnSync.setEnabled(true);
					}
				}
				
				updateUI();
			}
		}
	};

	public FolderActionsExpandable(Composite parent, DeltaView view)
	{
		super(parent, SWT.NONE, view);

		setMenu(parent.getMenu());
		setFont(BoldFontCache.get(getFont()));
		setText("Actions");
		setLayout(DialogUtil.createGridLayout(1, 5, 5, 0));
		setLayoutData(DialogUtil.createFillGridData());

		((GridLayout) client().getLayout()).numColumns = Capability.FOLDER_SYNC.isPresented() ? 4
			: 3;

		// The calls below fill the client grid left to right in this order.
		createExpandSection();
		createShowSection();
		createSelectSection();
		if (Capability.FOLDER_SYNC.isPresented())
			createSyncSection();

	}

	/**
	 * A horizontal row with no margins and 4-pixel spacing that does not wrap, so its buttons stay
	 * on one line, vertically centered.
	 */
	private static Composite createRow(Composite parent)
	{
		Composite row = new Composite(parent, SWT.NONE);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginLeft = 0;
		layout.spacing = 4;
		layout.wrap = false;
		layout.center = true;
		row.setLayout(layout);
		row.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, true, true));
		return row;
	}

	/**
	 * Adds the section title, then a one-column grid composite under it that holds the rows made
	 * by createRow.
	 */
	private static Composite createRows(Composite cmpSection, String title)
	{
		DialogUtil.createSectionTitle(cmpSection, title, false);
		Composite cmp = new Composite(cmpSection, SWT.NONE);
		cmp.setLayout(DialogUtil.createGridLayout(1, 0, 0, 3));
		cmp.setLayoutData(DialogUtil.createFillGridData());
		return cmp;
	}

	/**
	 * Ids the controller does not know are skipped without notice, so a row may end up with fewer
	 * buttons or none.
	 */
	private void addButtons(Composite row, String... actionIds)
	{
		for (String id : actionIds)
		{
			IAction action = view.controller().getAction(id);
			if (action != null)
				new ActionButton(row, action);
		}
	}

	private void createExpandSection()
	{
		Composite cmp = createRows(DialogUtil.createSectionComposite(client()), "Expand");
		addButtons(createRow(cmp), Expand.DIFFS.actionId());
		addButtons(createRow(cmp), Expand.ALL.actionId(), Expand.COLLAPSE_ALL.actionId());
	}

	/**
	 * Runs through each chip's supplier, so the color is read again on every call rather than
	 * fixed when the chip is made. ADDED, DELETED and the shared NEWER/OLDER case fall back to the
	 * light defaults; SAME and any other criterion get null.
	 */
	private static RGB dotColor(Criterion criterion)
	{
		switch (criterion)
		{
			case ADDED:
				return nonNull(DeltaColor.rawAdditionRgb(), SemanticDefaults.LIGHT_ADDITION);
			case DELETED:
				return nonNull(DeltaColor.rawDeletionRgb(), SemanticDefaults.LIGHT_DELETION);
			case NEWER:
			case OLDER:
				return nonNull(DeltaColor.rawChangeRgb(), SemanticDefaults.LIGHT_CHANGE);
			default:
				return null;
		}
	}

	/** Returns the given color, or the light-theme default if it is null. */
	private static RGB nonNull(RGB rgb, RGB fallback)
	{
		return rgb != null ? rgb : fallback;
	}

	private void addChips(Composite row, Criterion... criteria)
	{
		for (Criterion criterion : criteria)
		{
			// Each supplier captures its own criterion, and criteria with no matching action get
			// no chip.
			final IAction action = view.controller().getAction(criterion.actionId());
			if (action != null)
				chips.add(new DeltaChip(row, action, () -> dotColor(criterion)));
		}
	}

	private void createShowSection()
	{
		Composite cmp = createRows(DialogUtil.createSectionComposite(client()), "Show");
		addChips(createRow(cmp), Criterion.SAME, Criterion.ADDED, Criterion.DELETED);
		addChips(createRow(cmp), Criterion.NEWER, Criterion.OLDER);
		// Registered after the chips exist; dispose removes it again.
		deltaColor = DeltaColor.forDevice(getDisplay());
		deltaColor.addListener(onColors);
	}

	private void createSelectSection()
	{
		Composite cmp = createRows(DialogUtil.createSectionComposite(client()), "Select");
		addButtons(createRow(cmp), Select.CHANGED.actionId(), Select.ADDED.actionId());
		addButtons(createRow(cmp), Select.DELETED.actionId(), Select.DIFFS.actionId());
	}

	/**
	 * Stacks two toolbars in a one-column grid, with the chooseSync action above the sync action.
	 */
	private void createSyncSection()
	{
		Composite cmpSection = DialogUtil.createSectionComposite(client());
		DialogUtil.createSectionTitle(cmpSection, "Sync", false);
		Composite cmp = new Composite(cmpSection, SWT.NONE);
		cmp.setLayout(DialogUtil.createGridLayout(1, 0, 0, 2));
		cmp.setLayoutData(DialogUtil.createFillGridData());
		ActionController ctrl = view.controller();

		Composite cmpCol1 = new Composite(cmp, SWT.NONE);
		cmpCol1.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, true, true));
		cmpCol1.setLayout(DialogUtil.createGridLayout(1, 0, 0, 2));
		ToolBarManager tbBoss1 = new ToolBarManager(SWT.FLAT);
		tbBoss1.createControl(cmpCol1);
		tbBoss1.add(ctrl.getAction("com.garmedor.structure.chooseSync"));
		// update(false) creates the tool item for the action just added.
		tbBoss1.update(false);

		Composite cmpCol2 = new Composite(cmp, SWT.NONE);
		cmpCol2.setLayout(DialogUtil.createGridLayout(1, 0, 0, 2));
		cmpCol2.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, true, true));

		ToolBarManager tbBoss2 = new ToolBarManager(SWT.FLAT);
		tbBoss2.createControl(cmpCol2);

		tbBoss2.add(ctrl.getAction("com.garmedor.structure.sync"));
		tbBoss2.update(false);
	}

	/**
	 * Listeners are removed first, while the controller and actions are still reachable. For each
	 * button in the inherited buttons map, its data is read as an action id and that action loses
	 * onAction, and so does each sync action. After that the list is cleared and the widgets are
	 * disposed.
	 */
	public void dispose()
	{
		if (deltaColor != null)
			deltaColor.removeListener(onColors);

		ActionController ctrl = view.controller();
		if (ctrl != null)
		{
			for (Button btn : buttons.values())
			{
				String actionId = (String) btn.getData();
				IAction action = ctrl.getAction(actionId);
				if (action != null)
					action.removePropertyChangeListener(onAction);
			}
			for (IAction action : syncActions())
			{
				if (action != null)
					action.removePropertyChangeListener(onAction);
			}
		}
		actions.clear();
		super.dispose();
	}

	@Override
	protected String expandPrefKey()
	{
		return PrefKey.D_EXPAND_ACTIONS.toString();
	}

	/**
	 * No document model belongs to this panel.
	 */
	@Override
	public IDeltaDoc model()
	{
		return null;
	}

	/**
	 * Answers true only for StructAction instances.
	 */
	@Override
	protected boolean shouldRunWithEvent(IAction action)
	{
		return action instanceof StructAction;
	}

	/**
	 * Returns the field if it already holds actions. Otherwise it looks up five fixed ids in order
	 * (update-ref, update-one, update-both, mirror-to-ref, mirror-to-one), skips those the
	 * controller lacks, and attaches onAction to each action it finds. This order sets the combo
	 * index used in onAction.
	 */
	private List<IAction> syncActions()
	{
		if (!actions.isEmpty())
			return actions;
		List<IAction> actions = new ArrayList<IAction>(5);
		ActionController ctrl = view.controller();
		IAction action;
		if ((action = ctrl.getAction("com.garmedor.updateRef")) != null)
		{
			action.addPropertyChangeListener(onAction);
			actions.add(action);
		}
		if ((action = ctrl.getAction("com.garmedor.updateOne")) != null)
		{
			action.addPropertyChangeListener(onAction);
			actions.add(action);
		}
		if ((action = ctrl.getAction("com.garmedor.updateBoth")) != null)
		{
			action.addPropertyChangeListener(onAction);
			actions.add(action);
		}
		if ((action = ctrl.getAction("com.garmedor.mirrorToRef")) != null)
		{
			action.addPropertyChangeListener(onAction);
			actions.add(action);
		}
		if ((action = ctrl.getAction("com.garmedor.mirrorToOne")) != null)
		{
			action.addPropertyChangeListener(onAction);
			actions.add(action);
		}
		return actions;
	}
	/**
	 * Adds nothing to the base class behavior.
	 */
	@Override
	protected void updateUI()
	{
		super.updateUI();
	}
}
