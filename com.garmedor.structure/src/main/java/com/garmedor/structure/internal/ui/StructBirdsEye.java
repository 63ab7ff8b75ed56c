/*
 * Builds the coloured markers of a bird's-eye strip for a structural diff tree and answers the
 * strip's colour, tooltip, selection and click queries. createMarkers walks the model's viewable
 * nodes in order and places a marker for each changed node at a scaled position. Runs of adjacent
 * markers are merged when the marker allows it. The markers keep their colours and the set of
 * nodes they stand for, which the colour, tooltip and selection methods read back. The viewable
 * count and sampling rate computed in createMarkers decide whether the next call can reuse the
 * existing markers.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.Delta;
import com.garmedor.Relation;
import com.garmedor.differencer.Differencer;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.DiffNode;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.BirdsEye;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.UIMsg;
import com.norvabex.util.Const;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class StructBirdsEye extends BirdsEye {

    public StructBirdsEye(Composite parent, StructDeltaView viewer) {
        super(parent, viewer);
    }

    /**
     * Stride over the viewable nodes: only nodes whose index is a multiple of this value can get a
     * marker. createMarkers recomputes it and clamps it to 1..100.
     */
    private volatile int samplingRate = 1;
    // number of viewable nodes the current markers were built from; -1 when unknown
    private volatile int viewableCount = -1;

    /**
     * Appends the model's detail text, if any, followed by one line per role of the relation. Each
     * line holds the role's resource URI, or "(-)" when that side has no element. A line ending
     * follows every role line except the last, so callers can join several blocks with their own
     * separator.
     */
    private void constructToolTipText(StringBuilder sb, IDiffNode delta, Relation relation) {
        String detail = Differencer.getDeltaDetailAsString(delta, relation);
        if (!detail.isEmpty()) {
            sb.append(detail);
            sb.append(Const.LINE_ENDING);
        }
        Set<Role> roles = relation.toSet();
        Iterator<Role> it = roles.iterator();
        while (it.hasNext()) {
            Role role = it.next();
            IResource resource = (IResource)delta.getElement(role);
            if (resource != null) {
                String text = resource.getUri();
                sb.append(text);
                if (it.hasNext())
                    sb.append(Const.LINE_ENDING);
            } else {
                sb.append("(-)");
                if (it.hasNext())
                    sb.append(Const.LINE_ENDING);
            }
        }
    }

    /**
     * Returns the cached markers unchanged when no rebuild is requested and the viewable count
     * matches the count they were built from. Otherwise it rebuilds them from a fresh snapshot.
     */
    protected List<Marker> createMarkers() {
        IStructDeltaModel sdModel = view().deltaModel();
        if (sdModel == null) {
            clearMarkers();
            viewableCount = -1;
            return markers;
        }
        // A root with no differences yields an empty strip, and resetting the count to -1 forces a
        // rebuild once differences appear.
        if (sdModel.getRoot().isSame()) {
            clearMarkers();
            viewableCount = -1;
            return markers;
        }
        List<IDiffNode> viewables = sdModel.getViewableSnapshot();
        int vc = viewables.size();
        if (!shouldRecreateMarkers() && (viewableCount == vc) && viewableCount >= 0) {
            return markers;
        }
        clearMarkers();
        StructDeltaView sdView = view();
        Role role = Role.REF;
        TreeView treeView = sdView.treeView(role);
        // Rows are measured in the reference-side tree, so every marker position follows that
        // tree's row height.
        int itemHeight = treeView.getItemHeight();
        // Expected height of the tree if all viewable nodes would be expanded
        int fullHeight = vc * itemHeight;
        if (fullHeight <= 0) {
            // An empty tree is recorded as 0 so it is not rebuilt again. A nonzero count with no
            // usable row height stays -1 and is retried on the next call.
            viewableCount = vc > 0 ? -1 : 0;
            return markers;
        }
        viewableCount = vc;
        // When the full tree is taller than the strip, rows are squeezed into it, for example 800
        // nodes in 200 pixels gives a scale of 0.25. Otherwise each row keeps its real height, for
        // example 18.
        scale = fullHeight > height ? (float)height / (float)viewableCount : (float)itemHeight;
        StructMarker lastMarker = null;
        int hMarker = (int)Math.floor(scale);
        // With 800 nodes and a 200-pixel strip the rate is 4, so only indices 0, 4, 8 and so on
        // are looked at. Fewer nodes than pixels gives 0, which is raised to 1.
        samplingRate = viewableCount / height;
        samplingRate = Math.max(1, samplingRate);
        samplingRate = Math.min(100, samplingRate);
        List<Marker> newMarkers = new ArrayList<Marker>();
        int deltaIx = 0;
        for (IDiffNode delta : viewables) {
            if (deltaIx % samplingRate == 0 &&
                    !delta.isSame()) {
                Color clrBg = sdView.getColor(role, delta, DeltaPart.BG);
                Color clrFg = sdView.getColor(role, delta, DeltaPart.FG);
                // Example at scale 0.25: index 12 gives y 3, so the marker starts at 4 with height
                // 1. At scale 18, index 2 gives y 36, so the marker starts at 37 with height 17.
                int y = (int)Math.floor(deltaIx * scale);
                // Starts one pixel below the row's top and is one pixel shorter than the step, but
                // always at least one pixel tall.
                StructMarker marker = new StructMarker(delta, clrBg, clrFg, y + 1, Math.max(1, hMarker - 1));
                // Merging keeps one marker for a run that canMergeWith accepts. The merged
                // marker's delta and node set then point at the latest node.
                if (lastMarker != null && lastMarker.canMergeWith(marker)) {
                    lastMarker.mergeWith(marker);
                } else {
                    newMarkers.add(marker);
                    lastMarker = marker;
                }
            }
            deltaIx++;
        }
        // New markers are added only after the loop completes, and clearMarkers has already run by
        // this point.
        markers.addAll(newMarkers);
        return markers;
    }

    /**
     * When not selected, uses the marker's cached colour if it is still usable, and otherwise asks
     * the view again for the node's reference-side colour. When selected, the background is the
     * system list colour and the other part is a border colour derived from the marker's
     * background.
     */
    protected Color getColor(Marker marker, DeltaPart dPart, boolean selected) {
        StructMarker sMarker = (StructMarker)marker;
        if (!selected) {
            Color c = sMarker.getColor(dPart);
            if (c != null && !c.isDisposed())
                return c;
            if (dPart == DeltaPart.BG)
                return view().getColor(Role.REF, sMarker.delta(), DeltaPart.BG);
            else
                return view().getColor(Role.REF, sMarker.delta(), DeltaPart.FG);
        } else {
            if (dPart == DeltaPart.BG)
                return DeltaColor.getListBackgroundSystemColor();
            else {
                Color bg = sMarker.getColor(DeltaPart.BG);
                if (bg == null || bg.isDisposed())
                    bg = view().getColor(Role.REF, sMarker.delta(), DeltaPart.BG);
                return view().deltaColor().borderColorFromBgColor(bg);
            }
        }
    }

    /**
     * Besides returning the text, writes the hit marker's background colour into clrBg[0]. A
     * three-way model adds a second block for the last relation after a blank separator line. A
     * miss, or no model, returns the generic tooltip.
     */
    protected String getToolTipText(Event e, Color[] clrBg) {
        IStructDeltaModel sdModel = view().deltaModel();
        if (sdModel == null)
            return UIMsg.BirdsEye_toolTip;
        boolean threeWay = sdModel.isThreeWay();
        BirdsEye.Marker marker = hitTest(e.y);
        if (marker != null) {
            StructMarker structMarker = (StructMarker)marker;
            clrBg[0] = structMarker.getColor(DeltaPart.BG);
            IDiffNode delta = structMarker.delta();
            StringBuilder sb = new StringBuilder();
            Relation relation = Relation.first(threeWay);
            constructToolTipText(sb, delta, relation);
            if (threeWay) {
                sb.append(Const.LINE_ENDING);
                constructToolTipText(sb, delta, Relation.last(true));
            }
            return sb.toString();

        }
        return UIMsg.BirdsEye_toolTip;
    }

    /**
     * A marker counts as selected when any selected node of the model is among the nodes merged
     * into it.
     */
    protected boolean isMarkerSelected(Marker marker) {
        boolean selected = false;
        List<IDiffNode> selNodes = view().deltaModel().getSelected();
        for (IDiffNode node : selNodes) {
            if (marker.containsDelta((Delta)node)) {
                selected = true;
                break;
            }
        }
        return selected;
    }

    /**
     * Selects the node in the model and repaints the strip so the selection colouring shows.
     */
    protected void select(Delta delta) {
        ((IDiffNode)delta).setSelected(true, false);
        redraw();
    }

    /**
     * Marker for one changed node or a merged run of them. The inherited delta field names the
     * most recently added node, which the colour lookups and tooltip use.
     */
    private class StructMarker extends BirdsEye.Marker {

        public StructMarker(IDiffNode delta, Color clrBg, Color clrBorder, int y, int height) {
            super(y, height);
            if (delta == null)          throw new NullPointerException("delta");
            if (clrBg == null)          throw new NullPointerException("clrBg");
            if (clrBorder == null)      throw new NullPointerException("clrBorder");
            this.clrBg = clrBg;
            this.clrBorder = clrBorder;
            deltas.add(delta);
            this.delta = (DiffNode)delta;
        }

        private Color clrBg;
        private Color clrBorder;
        /**
         * Every node merged into this marker, used for selection hit testing and isUpToDate.
         */
        private final Set<IDiffNode> deltas = new HashSet<IDiffNode>();

        @Override
        public boolean containsDelta(Delta delta) {
            return deltas.contains(delta);
        }

        @Override
        public DiffNode delta() {
            return (DiffNode)super.delta;
        }

        public void dispose() {
            deltas.clear();
            clrBg = null;
            clrBorder = null;
        }

        public Color getColor(DeltaPart deltaPart) {
            if (deltaPart == DeltaPart.BORDER)
                return clrBorder;
            else if (deltaPart == DeltaPart.BG)
                return clrBg;
            else
                throw new IllegalArgumentException("deltaPart");
        }

        /**
         * Holds only while every merged node still has the same overall kind as the current
         * representative node.
         */
        public boolean isUpToDate() {
            for (IDiffNode deltaTmp : deltas) {
                if (!((Delta)deltaTmp).isOverallKind(delta))
                    return false;
            }
            return true;
        }

        @Override
        public void mergeWith(BirdsEye.Marker marker) {
            super.mergeWith(marker);
            IDiffNode delta = (IDiffNode)marker.delta();
            deltas.add(delta);
            this.delta = (Delta)delta;
        }

    }

    /**
     * Narrows the base view to the structural view, whose model and tree views the methods above
     * rely on.
     */
    @Override
    public StructDeltaView view() {
        return (StructDeltaView)super.view();
    }

}
