/*
 * Decides whether a tree cell is drawn dimmed and computes the dimmed colour by blending the
 * foreground toward the background. isDimmed dims a cell whenever the row flag is set, and in
 * attribute columns it dims a resource's cell when another resource takes the highlight under
 * outranks.
 */
package com.garmedor.structure.internal.ui.treeview;

import com.garmedor.interfaces.IElement;
import com.garmedor.resources.IResource;
import com.garmedor.structure.ui.ColumnType;
import com.norvabex.ObjectUtil;

import java.util.Collection;

import org.eclipse.swt.graphics.RGB;

public final class CellDimming
{
  /**
   * Fraction moved toward the background: 0 keeps the foreground and 1 gives the background.
   */
  public static final double DIM_BLEND = 0.45;

  private CellDimming()
  {
  }

  public static RGB dim(RGB fg, RGB bg)
  {
    return blend(fg, bg, DIM_BLEND);
  }

  static RGB blend(RGB fg, RGB bg, double toward)
  {
    return new RGB(mix(fg.red, bg.red, toward), //
        mix(fg.green, bg.green, toward), //
        mix(fg.blue, bg.blue, toward));
  }

  private static int mix(int from, int to, double toward)
  {
    // Per-channel linear interpolation, rounded: going from 0 toward 255 at 0.45 gives
    // round(114.75) = 115.
    return (int)Math.round((1 - toward) * from + toward * to);
  }

  public static boolean isDimmed(boolean sameRow, ColumnType colType, IElement self, Collection<? extends IElement> others)
  {
    if (sameRow)
      return true;
    if (isAttributeColumn(colType) && self instanceof IResource thisResource)
    {
      IResource highlight = thisResource;
      // For date and size columns the highlight ends on the largest value, with ties passing to
      // the later element, so self stays undimmed only if it keeps the highlight; e.g. self size
      // 10 with others 5 and 10 moves it to the other 10. For attributes, owner and group, an
      // equal value takes it.
      for (IElement other : others)
        if (other instanceof IResource o && outranks(colType, highlight, o))
          highlight = o;
      if (highlight != thisResource)
        return true;
    }
    return false;
  }

  // true if o takes the highlight away from current for the given column
  private static boolean outranks(ColumnType colType, IResource current, IResource o)
  {
    return (switch (colType)
    {
      case ATTRIBUTES -> current.attributes() == o.attributes();
      case DATE_CREATED -> current.createdTime() <= o.createdTime();
      case DATE_MODIFIED -> current.getLastModifiedTime() <= o.getLastModifiedTime();
      case DATE_OPENED -> current.lastOpenedTime() <= o.lastOpenedTime();
      case GROUP -> ObjectUtil.areEqual(current.getGroup(), o.getGroup());
      case OWNER -> ObjectUtil.areEqual(current.getOwner(), o.getOwner());
      case SIZE -> current.getSize() <= o.getSize();
      default -> false;
    });
  }

  /**
   * These are the same seven columns that outranks compares; any other column reaches its default
   * and never moves the highlight.
   */
  public static boolean isAttributeColumn(ColumnType colType)
  {
    return colType == ColumnType.DATE_MODIFIED ||
        colType == ColumnType.SIZE ||
        colType == ColumnType.DATE_CREATED ||
        colType == ColumnType.DATE_OPENED ||
        colType == ColumnType.ATTRIBUTES ||
        colType == ColumnType.OWNER ||
        colType == ColumnType.GROUP;
  }
}
