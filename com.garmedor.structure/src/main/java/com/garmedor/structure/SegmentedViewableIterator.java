/*
 * Walks the nodes of a SegmentedViewableList segment by segment, in order. hasNext is bounded by
 * the list's totalSize, not by the segments; segIdx and withinSeg mark the next position, count
 * how many were returned.
 */
package com.garmedor.structure;

import com.garmedor.interfaces.IDiffNode;

import java.util.Iterator;
import java.util.NoSuchElementException;

class SegmentedViewableIterator implements Iterator<IDiffNode> {
	int segIdx = 0;
	int withinSeg = 0;
	int count = 0;

	final StructDeltaModel.SegmentedViewableList list;

	SegmentedViewableIterator(StructDeltaModel.SegmentedViewableList list) {
		this.list = list;
	}

	@Override
	public boolean hasNext() {
		return (count < list.totalSize);
	}

	@Override
	public IDiffNode next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Empty segments are skipped by advancing segIdx until one has a node left.
		while (segIdx < list.segments.size()) {
			var seg = list.segments.get(segIdx);
			if (withinSeg < seg.nodes.size()) {
				var node = seg.nodes.get(withinSeg++);
				count++;
				return node;
			}
			segIdx++;
			withinSeg = 0;
		}
		throw new NoSuchElementException();
	}
}
