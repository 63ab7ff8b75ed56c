package com.garmedor;

import com.garmedor.interfaces.IDeltaDocListener;

/**
 * A document listener that does nothing; subclasses override what they need.
 */
public class DeltaDocAdapter implements IDeltaDocListener {

	@Override
	public void comparing() {
		// nothing
	}

	@Override
	public void done() {
		// nothing
	}

	@Override
	public void threeWayChanged(boolean threeWay) {
		// nothing
	}
}
