package com.garmedor.structure;

import com.garmedor.IStructElement;
import com.garmedor.interfaces.IDoc;

/**
 * An IStructDoc is an IDoc which does not deal with raw data but rather with IStructElement's.
 */
public interface IStructDoc extends IDoc {

    /**
     * The element from which this document's structure descends.
     */
    IStructElement rootElement();

}
