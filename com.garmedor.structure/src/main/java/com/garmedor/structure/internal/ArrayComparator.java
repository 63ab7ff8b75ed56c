/*
 * Exposes each element of an object array as one comparable range, so the range differencer can
 * match two arrays element by element using equals.
 */
package com.garmedor.structure.internal;

import com.garmedor.differencer.range.IRangeComparator;

/**
 * RangeComparator implementation for an array of Objects (not just bytes/ints etc.).
 */
public class ArrayComparator implements IRangeComparator
{
    /**
     * Kept as given, not copied, so later changes to the caller's array are seen by every call.
     */
    private final Object[] array;

    public ArrayComparator(Object[] array)
    {
        if (array == null)
        {
            throw new IllegalArgumentException("array");
        }
        this.array = array;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garmedor.differencer.range.IRangeComparator#range(int)
     */
    public Object range(int t)
    {
        return array[t];
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garmedor.differencer.range.IRangeComparator#getRangeCount()
     */
    public int getRangeCount()
    {
        return array.length;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garmedor.differencer.range.IRangeComparator#rangesEqual(int,
     * com.garmedor.differencer.range.IRangeComparator, int)
     */
    public boolean rangesEqual(int thisIx, IRangeComparator other, int otherIx)
    {
        if (other == null)
        {
            return false;
        }
        // Exact class match: a comparator of another type, or a subclass of this one, never
        // compares equal.
        if (!other.getClass().equals(this.getClass()))
        {
            return false;
        }
        // The element on this side decides the equality through its own equals method.
        return range(thisIx).equals(((ArrayComparator)other).range(otherIx));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garmedor.differencer.range.IRangeComparator#skipRangeComparison(int,
     * int, com.garmedor.differencer.range.IRangeComparator)
     */
    public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other)
    {
        // Never skips, so every pair of ranges is compared.
        return false;
    }

}
