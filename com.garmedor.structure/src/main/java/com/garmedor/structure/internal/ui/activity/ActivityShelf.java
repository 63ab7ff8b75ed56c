package com.garmedor.structure.internal.ui.activity;

import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.OperationProgressSnapshot;
import com.garmedor.structure.internal.sync.SyncOperationState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Collapsible shelf showing one card per {@link ISyncOperation} of its model. Collapse / expand
 * state is layout-only (GridData exclude + relayout), no independent scroll.
 *
 * <p>Subscribes to {@link ActivityShelfModel} via a member {@link IActivityShelfListener}, and it
 * unsubscribes when disposed.
 */
public final class ActivityShelf extends Composite
{
	private final ActivityShelfModel model;
	private final IActivityShelfListener listener;

	private final Map<UUID, OperationCard> cards = new LinkedHashMap<>();

	private final StackLayout stackLayout = new StackLayout();
	private Composite stackHost;
	private Composite collapsedBar;
	private ShelfDisclosureAffordance shelfChevron;
	private ShelfCardText summaryLabel;
	private ShelfProgressBar collapsedProgress;

	private Composite cardsHost;
	private WrapLayout wrapLayout;
	/**
	 * When non-null, called at the end of every full relayout so the parent can relayout too.
	 */
	private Runnable layoutRefreshCallback;

	private boolean shelfExpanded = true;

	/** Horizontal margin of the shelf. */
	private static final int SHELF_MARGIN_H = 8;

	public ActivityShelf(final Composite parent, final ActivityShelfModel model)
	{
		super(parent, SWT.DOUBLE_BUFFERED);
		if(null == model)
		{
			throw new NullPointerException("model");
		}
		this.model = model;

		this.setBackgroundMode(SWT.INHERIT_FORCE);
		// Horizontal inset; small vertical margins.
		final GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = SHELF_MARGIN_H;
		gl.marginHeight = 4;
		gl.verticalSpacing = 0;
		this.setLayout(gl);

		final GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		// The shelf starts excluded and hidden, and the first added card reveals it through
		// revealIfNeeded.
		gd.exclude = true;
		this.setLayoutData(gd);
		this.setVisible(false);

		// Stack: expanded = card grid (WrapLayout), collapsed = single disclosure row — swap via StackLayout.topControl.
		this.stackHost = new Composite(this, SWT.DOUBLE_BUFFERED);
		this.stackHost.setBackgroundMode(SWT.INHERIT_FORCE);
		this.stackHost.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		this.stackHost.setLayout(this.stackLayout);

		this.buildCollapsedBar();
		this.buildCardsHost();

		this.listener = new IActivityShelfListener()
		{
			@Override
			public void onAdded(final ISyncOperation op)
			{
				// Listener callbacks check for disposal before they touch any widget.
				if(ActivityShelf.this.isDisposed())
				{
					return;
				}
				ActivityShelf.this.addCard(op);
			}

			@Override
			public void onStateChanged(final ISyncOperation op, final SyncOperationState from, final SyncOperationState to)
			{
				if(ActivityShelf.this.isDisposed())
				{
					return;
				}
				// An op with no card still refreshes the bar and relayouts.
				final OperationCard card = ActivityShelf.this.cards.get(op.id());
				if(null != card && false == card.isDisposed())
				{
					card.applyState(to);
				}
				ActivityShelf.this.refreshCollapsedBar();
				// Status changes can change the card sizes.
				ActivityShelf.this.requestFullRelayout();
			}

			@Override
			public void onRemoved(final ISyncOperation op)
			{
				if(ActivityShelf.this.isDisposed())
				{
					return;
				}
				// Failed/error runs remain visible.
				if(ActivityShelf.retainsFailureEvidence(op))
				{
					ActivityShelf.this.retainCard(op);
					return;
				}
				ActivityShelf.this.removeCard(op);
			}
		};
		// Registered after both stack pages exist, so a callback always finds cardsHost and
		// summaryLabel.
		model.addListener(this.listener);

		this.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(final DisposeEvent e)
			{
				model.removeListener(ActivityShelf.this.listener);
				// Cards are children of cardsHost; disposing the shelf tree cleans them up.
			}
		});

		// Must run after buildCollapsedBar and buildCardsHost because it reads the pages they
		// create.
		this.applyShelfExpandedLayout();
		// The operations the model already tracks get their cards too; the listener hears only
		// later ones.
		for(final ISyncOperation op : model.snapshot())
		{
			this.addCard(op);
		}
	}


	/** Number of cards on the shelf. */
	public int rowCount()
	{
		return this.cards.size();
	}


	/**
	 * Whether the shelf is showing the expanded card grid versus the collapsed strip.
	 *
	 * @return {@code true} when the expanded layout is active
	 */
	public boolean isShelfExpanded()
	{
		return this.shelfExpanded;
	}


	/**
	 * Sets the callback run after every full relayout of the shelf.
	 *
	 * @param callback invoked at the end of {@link #requestFullRelayout()}, or {@code null} to clear
	 */
	public void setLayoutRefreshCallback(final Runnable callback)
	{
		this.layoutRefreshCallback = callback;
	}


	/** When excluded from layout, report a zero-size request so FILL does not reserve empty space. */
	@Override
	public Point computeSize(final int wHint, final int hHint, final boolean changed)
	{
		// Together with the empty-cards check, a hidden or empty shelf reserves no space in the
		// parent.
		if(this.isLayoutExcluded())
		{
			return new Point(0, 0);
		}
		// An empty shelf takes no space.
		if(this.cards.isEmpty())
		{
			return new Point(0, 0);
		}
		return super.computeSize(wHint, hHint, changed);
	}


	/** Updates the collapsed summary/bar from the current cards. */
	void refreshHeaderFromCards()
	{
		this.refreshCollapsedBar();
		// The collapsed strip needs a relayout to show the new summary.
		if(false == this.shelfExpanded)
		{
			this.requestFullRelayout();
		}
	}


	/** Collapses the whole shelf (expanded grid → caret strip). No-op when already collapsed. */
	void collapseEntireShelf()
	{
		this.setShelfExpanded(false);
	}


	private void buildCollapsedBar()
	{
		this.collapsedBar = new Composite(this.stackHost, SWT.DOUBLE_BUFFERED);
		this.collapsedBar.setBackgroundMode(SWT.INHERIT_FORCE);
		// No margins: the horizontal margin comes from the outer shelf.
		final GridLayout barGl = new GridLayout(2, false);
		barGl.marginWidth = 0;
		barGl.marginHeight = 0;
		barGl.horizontalSpacing = 4;
		barGl.verticalSpacing = 3;
		this.collapsedBar.setLayout(barGl);

		// Clicking the chevron in the collapsed strip expands the shelf.
		this.shelfChevron = new ShelfDisclosureAffordance(this.collapsedBar, () -> this.setShelfExpanded(true));
		this.shelfChevron.setExpanded(false);
		final GridData gdChevron = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		gdChevron.widthHint = ShelfDisclosureAffordance.preferredWidth();
		gdChevron.heightHint = ShelfDisclosureAffordance.preferredHeight();
		this.shelfChevron.setLayoutData(gdChevron);
		this.shelfChevron.setToolTipText(StructMsg.ActivityShelf_expandTooltip);

		final Composite barBody = new Composite(this.collapsedBar, SWT.DOUBLE_BUFFERED);
		barBody.setBackgroundMode(SWT.INHERIT_FORCE);
		barBody.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final GridLayout bodyGl = new GridLayout(1, false);
		bodyGl.marginWidth = 0;
		bodyGl.marginHeight = 0;
		bodyGl.verticalSpacing = 3;
		barBody.setLayout(bodyGl);

		this.summaryLabel = new ShelfCardText(barBody);
		this.summaryLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		this.collapsedProgress = new ShelfProgressBar(barBody, SWT.NONE);
		// Maximum 100 matches the percentage from aggregateProgressPercent.
		this.collapsedProgress.setMaximum(100);
		final GridData gdProg = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Compact bar.
		gdProg.heightHint = 6;
		this.collapsedProgress.setLayoutData(gdProg);
	}


	private void buildCardsHost()
	{
		this.cardsHost = new Composite(this.stackHost, SWT.DOUBLE_BUFFERED);
		this.cardsHost.setBackgroundMode(SWT.INHERIT_FORCE);
		this.wrapLayout = new WrapLayout();
		this.wrapLayout.setMinCardWidth(300);
		this.cardsHost.setLayout(this.wrapLayout);
		// The shelf starts expanded.
		this.stackLayout.topControl = this.cardsHost;
	}


	private void setShelfExpanded(final boolean expand)
	{
		// Repeating the current state is ignored, which avoids a needless relayout.
		if(this.shelfExpanded == expand)
		{
			return;
		}
		this.shelfExpanded = expand;
		this.applyShelfExpandedLayout();
		this.refreshCollapsedBar();
		this.requestFullRelayout();
	}


	/**
	 * Syncs chevron pose, StackLayout top and page visibility — shared by construction and expand/collapse.
	 */
	private void applyShelfExpandedLayout()
	{
		// StackLayout: only topControl participates in layout.
		this.stackLayout.topControl = this.shelfExpanded ? this.cardsHost : this.collapsedBar;
		// Besides swapping topControl, the visibility of both pages is set explicitly.
		if(null != this.shelfChevron && false == this.shelfChevron.isDisposed())
		{
			this.shelfChevron.setExpanded(false);
		}
		if(null != this.cardsHost && false == this.cardsHost.isDisposed())
		{
			this.cardsHost.setVisible(this.shelfExpanded);
		}
		if(null != this.collapsedBar && false == this.collapsedBar.isDisposed())
		{
			this.collapsedBar.setVisible(false == this.shelfExpanded);
		}
		this.layout(true, true);
	}


	private void addCard(final ISyncOperation op)
	{
		// A repeated add for the same op id is ignored; the LinkedHashMap keeps cards in add order
		// for the summary.
		if(this.cards.containsKey(op.id()))
		{
			return;
		}

		final OperationCard card = new OperationCard(this.cardsHost, op);
		this.cards.put(op.id(), card);

		// Reveal comes before the relayout, so computeSize no longer reports zero when the layout
		// runs.
		this.revealIfNeeded();
		this.refreshCollapsedBar();
		this.requestFullRelayout();
	}

	static boolean retainsFailureEvidence(final ISyncOperation op)
	{
		if(null == op)
		{
			return false;
		}
		if(SyncOperationState.FAILED == op.state())
		{
			return true;
		}
		// A null error list counts as no errors.
		final java.util.List<Throwable> errors = op.errors();
		return null != errors && false == errors.isEmpty();
	}

	private void retainCard(final ISyncOperation op)
	{
		final OperationCard card = this.cards.get(op.id());
		if(null != card && false == card.isDisposed())
		{
			// onRemoved carries no target state, so the card is refreshed from the op's current
			// state.
			card.applyState(op.state());
		}
		this.refreshCollapsedBar();
		this.requestFullRelayout();
	}


	/**
	 * User-initiated dismiss: removes the card for {@code op} whatever its state, through
	 * {@link #removeCard(ISyncOperation)}.
	 */
	void dismissCard(final ISyncOperation op)
	{
		if(this.isDisposed() || null == op)
		{
			return;
		}
		this.removeCard(op);
	}

	private void removeCard(final ISyncOperation op)
	{
		// An op with no card still refreshes the bar, and the shelf is hidden only once the last
		// card is gone.
		final OperationCard card = this.cards.remove(op.id());
		if(null != card && false == card.isDisposed())
		{
			card.dispose();
		}

		if(this.cards.isEmpty())
		{
			this.hideIfShown();
		}
		this.refreshCollapsedBar();
		this.requestFullRelayout();
	}


	/** Collapsed-strip stand-in: count summary + mean progress across live cards. */
	private void refreshCollapsedBar()
	{
		if(null == this.summaryLabel || this.summaryLabel.isDisposed())
		{
			return;
		}
		final java.util.List<ISyncOperation> ops = new java.util.ArrayList<ISyncOperation>(this.cards.size());
		for(final OperationCard card : this.cards.values())
		{
			// Disposed cards are left out of both the summary and the progress mean.
			if(null != card && false == card.isDisposed())
			{
				ops.add(card.operation());
			}
		}
		this.summaryLabel.setText(ActivityShelfSummary.format(ops));

		this.collapsedProgress.setSelection(ActivityShelf.aggregateProgressPercent(ops));
	}


	/**
	 * Mean {@link ActivityShelfTelemetry#progressSelection} for RUNNING and CANCELLING ops only, for the thin bar. When
	 * no such op exists, returns {@code 0}.
	 *
	 * @param ops live sync ops currently in the shelf
	 * @return mean progress selection for {@link ShelfProgressBar}
	 */
	static int aggregateProgressPercent(final java.util.List<ISyncOperation> ops)
	{
		// For example, two running ops at 40 and 71 give 111 / 2 = 55, since integer division
		// truncates; ops in other states are skipped, and if none remain the result is 0.
		int sum = 0;
		int count = 0;
		for(final ISyncOperation op : ops)
		{
			if(null == op)
			{
				continue;
			}
			final SyncOperationState state = op.state();
			if(SyncOperationState.RUNNING != state && SyncOperationState.CANCELLING != state)
			{
				continue;
			}
			final OperationProgressSnapshot snap = ActivityShelfTelemetry.snapshot(op);
			sum += ActivityShelfTelemetry.progressSelection(state, snap, ActivityShelfTelemetry.hasRecordedErrors(op));
			count++;
		}
		if(0 < count)
		{
			return sum / count;
		}
		return 0;
	}


	/**
	 * Lays out the stack host, then the shelf, then its parent, then runs the layout refresh callback if set.
	 */
	void requestFullRelayout()
	{
		if(this.isDisposed())
		{
			return;
		}
		// Inner to outer: the stack host first, then the shelf, then its parent strip, so each
		// level sees the sizes updated below it; the callback runs last.
		if(null != this.stackHost && false == this.stackHost.isDisposed())
		{
			this.stackHost.layout(true, true);
		}
		this.layout(true, true);
		final Composite strip = this.getParent();
		if(null != strip && false == strip.isDisposed())
		{
			strip.layout(true, true);
		}
		if(null != this.layoutRefreshCallback)
		{
			this.layoutRefreshCallback.run();
		}
	}


	private void revealIfNeeded()
	{
		// The shelf is revealed if it is either excluded or hidden.
		if(false != this.isLayoutExcluded() || false == this.isVisible())
		{
			this.setParticipatesInLayout(true);
		}
	}


	private void hideIfShown()
	{
		if(this.cards.isEmpty())
		{
			this.setParticipatesInLayout(false);
		}
	}


	/**
	 * Updates the {@link GridData} exclude together with {@link Composite#setVisible(boolean)}, for the shelf and
	 * its parent strip.
	 */
	private void setParticipatesInLayout(final boolean participate)
	{
		// The parent strip is excluded and hidden together with the shelf, so it leaves no empty
		// row.
		final boolean exclude = false == participate;
		ActivityShelf.applyLayoutExclude(this, exclude);
		final Composite strip = this.getParent();
		if(null != strip && false == strip.isDisposed())
		{
			ActivityShelf.applyLayoutExclude(strip, exclude);
		}
	}


	/**
	 * @param composite widget whose {@link GridData} / {@link Composite#setVisible(boolean)} track participation
	 * @param exclude   {@code true} when the row should disappear from the grid
	 */
	private static void applyLayoutExclude(final Composite composite, final boolean exclude)
	{
		final Object prev = composite.getLayoutData();
		// Missing or foreign layout data is replaced with FILL/TOP GridData, matching what the
		// constructor sets.
		final GridData gd = prev instanceof GridData ? (GridData)prev : new GridData(SWT.FILL, SWT.TOP, true, false);
		// Avoid redundant invalidation storms when state is unchanged.
		if(gd.exclude == exclude && composite.getVisible() == (false == exclude))
		{
			return;
		}
		gd.exclude = exclude;
		composite.setLayoutData(gd);
		composite.setVisible(false == exclude);
	}


	private boolean isLayoutExcluded()
	{
		final Object ld = this.getLayoutData();
		// Layout data that is not a GridData counts as not excluded.
		return ld instanceof GridData && ((GridData)ld).exclude;
	}
}
