/*
 * Gives PDF reports a shared A4 iText document that is already open and writing to the caller's
 * stream when a subclass constructor body starts. Each shorter constructor forwards with false,
 * null or 0 for what it leaves out, ending at the full constructor, which reads the margins from
 * getMargins, builds the document and opens it. The copy constructor lets a second report write
 * into the same document, writer and stream. Subclasses add content through the protected fields
 * and finish with closeDocument.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Base of the PDF reports: an open iText document written to a stream.
 */
public abstract class BasePdfReport {
    /** The document. */
    protected Document document;
    /** The writer of the document. */
    protected PdfWriter writer;
    /** The stream the document is written to. */
    protected OutputStream outputStream;

    protected BasePdfReport(OutputStream outputStream)
            throws FileNotFoundException, DocumentException {
        this(outputStream, false, null, 0);
    }

    protected BasePdfReport(OutputStream outputStream, String headerTitle, int logo)
            throws FileNotFoundException, DocumentException {
        this(outputStream, false, headerTitle, logo);
    }

    protected BasePdfReport(OutputStream outputStream, boolean automaticNumbering,
            String headerTitle, int logo) throws FileNotFoundException, DocumentException {
        this(outputStream, automaticNumbering, headerTitle, logo, false);
    }

    protected BasePdfReport(OutputStream outputStream, boolean automaticNumbering,
            String headerTitle, int logo, boolean verticalLogo)
            throws FileNotFoundException, DocumentException {
        this(outputStream, automaticNumbering, headerTitle, logo, verticalLogo, (float[]) null);
    }

    protected BasePdfReport(OutputStream outputStream, boolean automaticNumbering,
            String headerTitle, int logo, boolean verticalLogo, float[] columnWidths)
            throws FileNotFoundException, DocumentException {
        this(outputStream, automaticNumbering, headerTitle, logo, verticalLogo, columnWidths,
                null, null);
    }

    protected BasePdfReport(OutputStream outputStream, boolean automaticNumbering,
            String headerTitle, int logo, boolean verticalLogo, HeaderFooter header,
            HeaderFooter footer) throws FileNotFoundException, DocumentException {
        this(outputStream, automaticNumbering, headerTitle, logo, verticalLogo, null, header,
                footer);
    }

    protected BasePdfReport(OutputStream outputStream, boolean automaticNumbering,
            String headerTitle, int logo, boolean verticalLogo, float[] columnWidths,
            HeaderFooter header, HeaderFooter footer)
            throws FileNotFoundException, DocumentException {
        // getMargins runs here, before any subclass field is set, so an override must not read its
        // own instance fields.
        float[] margins = getMargins();
        this.outputStream = outputStream;
        this.document = new Document(PageSize.A4, margins[0], margins[1], margins[2], margins[3]);
        // The writer is attached before open so that it is listening when the document opens and
        // writes all content added after.
        this.writer = PdfWriter.getInstance(this.document, outputStream);
        this.document.open();
    }

    /**
     * No new document is made: both reports add to the same one, and closing through either ends
     * the PDF for both.
     */
    protected BasePdfReport(BasePdfReport other) {
        this.document = other.document;
        this.writer = other.writer;
        this.outputStream = other.outputStream;
    }

    /**
     * Creates the report's document.
     */
    public abstract Document createDocument() throws Exception;

    /**
     * The left, right, top and bottom margins, in points.
     */
    public float[] getMargins() {
        // 36 points is half an inch on every side, at 72 points per inch.
        return new float[] {36f, 36f, 36f, 36f};
    }

    /**
     * Draws the given page of the reader on the content.
     */
    protected void addTemplate(PdfContentByte content, PdfReader reader, int page) {
        // The imported page is drawn at the origin without scaling, so it lines up only with a
        // page of the same size; page numbers count from 1.
        content.addTemplate(this.writer.getImportedPage(reader, page), 0, 0);
    }

    /**
     * Closes the document.
     */
    protected void closeDocument() {
        // Closing writes the rest of the PDF; nothing can be added afterwards.
        this.document.close();
    }
}
