package com.garmedor.interfaces;

/**
 * A filter applied to the text of files (lines or characters ignored when comparing as text).
 */
public interface ITextFilter extends IFilter {
}
