/*
 * Draws up to three header or footer lines, in 10-point Helvetica, on one page of a PDF built from
 * a template. The lines are stacked downward from near the page's top-left corner.
 */
package unnamed;

import java.io.IOException;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;

/**
 * Writes texts on a report page.
 */
public class PdfRenderer {
    private final org.jdom.Document document;

    /**
     * Constructor.
     */
    public PdfRenderer(org.jdom.Document document) {
        this.document = document;
    }

    /**
     * Writes the texts given, one line each from the top of the template's page; nulls are
     * skipped.
     */
    public void render(PdfContentByte content, PdfReader reader, int page, HeaderFooter2 first,
            HeaderFooter2 second, HeaderFooter2 third) throws DocumentException, IOException {
        Rectangle size = reader.getPageSize(page);
        BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
        // The first line goes 40 units below the top edge. On an 842-unit-high page, the lines
        // fall at y=802, 788 and 774.
        float y = size.getHeight() - 40;
        // Text drawing has to sit between beginText and endText.
        content.beginText();
        content.setFontAndSize(font, 10);
        HeaderFooter2[] texts = {first, second, third};
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                content.showTextAligned(PdfContentByte.ALIGN_LEFT, texts[i].text, 40, y, 0);
                // Only a drawn text moves the line down, so a null leaves no gap.
                y -= 14;
            }
        }
        content.endText();
    }
}
