package com.garmedor.interfaces;

/**
 * The model of a text comparison.
 */
public interface ITextDeltaModel extends IDeltaModel {
}
