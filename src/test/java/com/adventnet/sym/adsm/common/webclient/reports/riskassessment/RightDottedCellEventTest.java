package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

/** The dotted separator of a risk report cell leaves the page's graphics state as it found it. */
class RightDottedCellEventTest {

	@Test
	void separatorRestoresTheGraphicsState() {
		// cellLayout indexes this array by the PdfPTable canvas constants, so all four layers must
		// be present even though only the background one is checked.
		PdfContentByte[] canvases = {new PdfContentByte(null), new PdfContentByte(null), new PdfContentByte(null), new PdfContentByte(null)};
		// The cell spans 170 by 20 points: x from 30 to 200, y from 700 to 720.
		new RightDottedCellEvent().cellLayout(new PdfPCell(new Phrase("Stale users")), new Rectangle(30, 700, 200, 720), canvases);
		// throws "Unbalanced save/restore state operators." while a saved state is still open
		assertDoesNotThrow(canvases[PdfPTable.BACKGROUNDCANVAS]::sanityCheck);
	}
}
