/*
 * Builds the paths of the expand and collapse arrow images, plain and selected, by appending a
 * file name to the ELCL() prefix inherited from ImageConst.
 */
package com.garmedor.structure.internal;

import com.garmedor.ImageConst;

/*
 * Structure image resource constants
 */
public class StructImageConst extends ImageConst {
	
	public static String ARROW_COLLAPSE() {
		return ELCL() + "arrow-collapse.png";
	}
	public static String ARROW_COLLAPSE_SEL() {
		return ELCL() + "arrow-collapse-selected.png";
	}
	public static String ARROW_EXPAND() {
		return ELCL() + "arrow-expand.png";
	}
	public static String ARROW_EXPAND_SEL() {
		return ELCL() + "arrow-expand-selected.png";
	}
	
	
	private StructImageConst() {
		// no instantiation
	}


}
