/*
 * Strokes a light-grey dashed line down the right edge of a PDF table cell, on the background
 * canvas beneath the cell content.
 */
package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;

class RightDottedCellEvent implements PdfPCellEvent
{
	
	public void cellLayout(final PdfPCell cells,final Rectangle rectangle,final PdfContentByte[] canvas) {
		final float thickness = 1;
		PdfContentByte cb = canvas[PdfPTable.BACKGROUNDCANVAS];
		// Saving and restoring state keeps this colour, the 1.5 width and the 3-on-1-off dash from
		// leaking into other drawing on the shared canvas.
		cb.saveState();
		cb.setColorStroke(new Color(228,228,228));
		cb.setLineWidth(thickness + 0.5f);
		cb.setLineDash(3,1, thickness / 2);
		cb.moveTo(rectangle.getRight(), rectangle.getBottom());
		cb.lineTo(rectangle.getRight(),rectangle.getTop());
		cb.stroke();
		cb.restoreState();
	}
}
