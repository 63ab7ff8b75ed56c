package com.garmedor.structure;

import com.norvabex.io.IFile;

import org.eclipse.osgi.util.NLS;

/**
 * Filters entries by a file system attribute.
 */
public class AttributeFilter extends FolderFilter {

	/** The attributes a filter can test; toInt() is the index in the combo. */
	public enum Attribute {
		HIDDEN, READ_ONLY, EXECUTABLE, SYMBOLIC_LINK;

		/**
		 * Returns the attributes in the order of the combo.
		 */
		public static Attribute[] attributes() {
			return values();
		}

		public String displayName() {
			return FolderFilter.displayName(this);
		}

		public int toInt() {
			return ordinal();
		}

		public static Attribute fromInt(int index) {
			return values()[index];
		}

		@Override
		public String toString() {
			return displayName();
		}
	}

	private final Attribute attribute;

	/**
	 * @param action include or exclude the matched entries
	 * @param attribute the attribute tested
	 * @param target the entries the filter applies to (files only for EXECUTABLE)
	 * @param enabled true if the filter is on
	 * @param id the filter's id
	 */
	public AttributeFilter(Action action, Attribute attribute, Target target, boolean enabled,
			String id) {
		super(Type.ATTRIBUTE, action, attribute == Attribute.EXECUTABLE ? Target.FILES : target,
				enabled, id);
		this.attribute = attribute;
	}

	public Attribute attribute() {
		return attribute;
	}

	@Override
	public String getDisplayExpression() {
		return NLS.bind(text("AttributeFilter.expression"), attribute.displayName()); //$NON-NLS-1$
	}

	@Override
	protected boolean meets(IFile file) {
		switch (attribute) {
		case HIDDEN:
			return file.isHidden();
		case READ_ONLY:
			return !file.canWrite();
		case EXECUTABLE:
			return file.canExecute();
		case SYMBOLIC_LINK:
			return file.isSymbolicLink();
		default:
			return false;
		}
	}
}
