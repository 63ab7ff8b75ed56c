package com.garmedor.structure.internal.ui;

import com.garmedor.structure.internal.ui.treeview.DeltasCellPainter;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Provider of information for rendering a row or the columns of the row
 */
public interface IRowInfoProvider
{
	/**
	 * Returns the image for the label of the given subject object
	 */
	Image getImage( Object elem );
	
	
	/**
	 * Returns the text for the label of the given subject object
	 */
	String getText( Object elem );
	
	
	/**
	 * Returns the image for the column of the given subject object
	 */
	Image getColumnImage( Object elem, int columnIndex );
	
	
	/**
	 * Returns the <tt>Font</tt> the given row's cell paint in.
	 * @param element The element for which to supply the font.
	 * @param columnIndex The column of the element for which to supply the font.
	 * @return The <tt>Font</tt> the given element's cell would like to
	 * paint in. A <tt>null</tt> font result indicates to paint in the default font.
	 */
	public Font getFont( Object element, int columnIndex );
	
	
	/**
	 * Returns the string label for the given element's columns.
	 * 
	 * @param elem The element for which to provide the label text
	 * @param columnIndex The column of the element for which to supply text.
	 * @return The text string used to label the element, or <code>null</code> if
	 * there is no text label for the given object
	 */  
	String getColumnText( Object elem, int columnIndex );
	
	
	/**
	 * Returns the tooltip text for the element's column, using the same column index as
	 * getColumnText.
	 */
	public String getColumnToolTipText( Object elem, int columnIndex );



	/**
	 * Returns the background <tt>Color</tt> that is used to display
	 * the given element's text.
	 *
	 * @param element The element for which to determine a <tt>Color</tt>
	 * 
	 * @return Color -
	 * the background <tt>Color</tt> that is used to display
	 * the given element.
	 * A <tt>null</tt> <code>Color</code> result indicates to draw the background in the 
	 * default <code>Color</code>.
	 */
	public Color getBackground( Object element, int columnIndex );
	
	
	/**
	 * Returns <tt>true</tt> if the given element's text should be dimmed, <tt>false</tt> otherwise.
	 */ 	
	public boolean isDimmed( Object element, int columnIndex );


	/**
	 * Returns the foreground <tt>Color</tt> that is used to display
	 * the given element's text.
	 *
	 * @param element The element for which to determine a <tt>Color</tt>
	 * 
	 * @return Color -
	 * the foreground <tt>Color</tt> that is used to display
	 * the given element's text.
	 * A <tt>null</tt> <code>Color</code> result indicates to draw the foreground in the 
	 * default <code>Color</code>.
	 */
	public Color getForeground(Object element, int columnIndex);
	

	/**
	 * Gets the deltasPlan for an element and a column index.
	 */
	default DeltasCellPainter.Plan getDeltasPlan( Object element, int columnIndex )
	{
		//By default IRowInfoProvider will not plan how to paint the deltas
		return null;
	}
	
}
