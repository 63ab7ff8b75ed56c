package com.garmedor;

import java.util.List;

/**
 * Something that has values for a list of {@link StructProperty} (the columns of a structure
 * view).
 */
public interface IStructPropertyProvider {

	/**
	 * The properties this provider has values for, in column order.
	 */
	List<StructProperty> getProperties();

	/**
	 * The value of a property (a String, Number, Long time, principal ...), or null when it has
	 * none.
	 */
	Object getValue(StructProperty property);
}
