package com.garmedor.structure;

import com.norvabex.io.IFile;

import org.eclipse.osgi.util.NLS;

/**
 * Filters files by size: larger or smaller than a size given in a unit.
 */
public class SizeFilter extends FolderFilter {

	/** How the file's size relates to the filter's; index() is the index in the combo. */
	public enum Relation {
		LARGER, SMALLER;

		public int index() {
			return ordinal();
		}

		public static Relation fromInt(int index) {
			return values()[index];
		}

		@Override
		public String toString() {
			return displayName(this);
		}
	}

	/** The unit of the size; index() is the index in the combo. */
	public enum Unit {
		BYTES(1L), KBYTES(1L << 10), MBYTES(1L << 20), GBYTES(1L << 30);

		private final long bytes;

		private Unit(long bytes) {
			this.bytes = bytes;
		}

		public int index() {
			return ordinal();
		}

		public static Unit fromInt(int index) {
			return values()[index];
		}

		@Override
		public String toString() {
			return displayName(this);
		}
	}

	private final Relation relation;
	private final long size;
	private final Unit unit;

	/**
	 * @param action include or exclude the matched files
	 * @param relation larger or smaller
	 * @param size the size, counted in unit
	 * @param unit the unit of size
	 * @param enabled true if the filter is on
	 * @param id the filter's id
	 */
	public SizeFilter(Action action, Relation relation, long size, Unit unit, boolean enabled,
			String id) {
		super(Type.SIZE, action, Target.FILES, enabled, id);
		this.relation = relation;
		this.size = size;
		this.unit = unit;
	}

	/**
	 * Returns the size, counted in unit().
	 */
	public long getSize() {
		return size;
	}

	public Relation relation() {
		return relation;
	}

	public Unit unit() {
		return unit;
	}

	@Override
	public String getDisplayExpression() {
		return NLS.bind(text("SizeFilter.expression"), new Object[] { relation, size, unit }); //$NON-NLS-1$
	}

	@Override
	protected boolean meets(IFile file) {
		long limit = size * unit.bytes;
		long length = file.length();
		return relation == Relation.LARGER ? length > limit : length < limit;
	}
}
