/*
 * Draws a light-grey rounded border with corner radius 6 around a PDF table cell on the background
 * canvas.
 */
package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;

class RoundedCellEvent implements PdfPCellEvent
{
	
	public void cellLayout(PdfPCell cell, Rectangle position,PdfContentByte[] canvas) {
		PdfContentByte cb = canvas[PdfPTable.BACKGROUNDCANVAS];	
		cb.saveState();
		cb.setColorStroke(new Color(228,228,228));
		// Inset 2.5 on each side; it starts 10 below the cell's bottom and its height grows by 15,
		// so it reaches 5 above the top.
		cb.roundRectangle(position.getLeft()+2.5f,position.getBottom() - 10, position.getWidth() -5,position.getHeight()+15,6);
		cb.setLineWidth(1);
		cb.stroke();
		cb.restoreState();
		}
}
