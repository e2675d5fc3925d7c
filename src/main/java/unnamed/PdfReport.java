package unnamed;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * PDF report class.
 */
public final class PdfReport extends BasePdfReport {
	/**
	 * Constructor.
	 * 
	 * @param outputStream Output stream
	 * @throws FileNotFoundException File error
	 * @throws DocumentException Document error
	 */
	private PdfReport(OutputStream outputStream)
			throws FileNotFoundException, DocumentException {
		// Every constructor here is private and passes its arguments to BasePdfReport unchanged,
		// except where noted.
		super(outputStream);
	}

	/**
	 * Constructor.
	 * 
	 * @param outputStream Output stream
	 * @param booleanAutomaticNumbering Automatic page numbering
	 * @throws FileNotFoundException File error
	 * @throws DocumentException Document error
	 */
	private PdfReport(OutputStream outputStream,
			boolean booleanAutomaticNumbering) throws FileNotFoundException,
			DocumentException {
		// No header title and a logo value of 0 are passed for this variant.
		super(outputStream, booleanAutomaticNumbering, null, 0);
	}

	/**
	 * Constructor.
	 * 
	 * @param outputStream Output stream
	 * @param stringHeaderTitle Header title
	 * @param intLogo Logo
	 * @throws FileNotFoundException File error
	 * @throws DocumentException Document error
	 */
	private PdfReport(OutputStream outputStream, String stringHeaderTitle,
			int intLogo) throws FileNotFoundException, DocumentException {
		// Automatic numbering is left to the BasePdfReport constructor chosen by this argument
		// list.
		super(outputStream, stringHeaderTitle, intLogo);
	}

	/**
	 * Constructor.
	 * 
	 * @param outputStream Output stream
	 * @param booleanAutomaticNumbering Page automatic numbering
	 * @param stringHeaderTitle Header title
	 * @param intLogo Logo
	 * @throws FileNotFoundException File error
	 * @throws DocumentException Document error
	 */
	private PdfReport(OutputStream outputStream,
			boolean booleanAutomaticNumbering, String stringHeaderTitle,
			int intLogo) throws FileNotFoundException, DocumentException {
		super(outputStream, booleanAutomaticNumbering, stringHeaderTitle,
				intLogo);
	}

	/**
	 * Constructor.
	 * 
	 * @param outputStream Output stream
	 * @param booleanAutomaticNumbering Automatic page numbering
	 * @param stringHeaderTitle Header title
	 * @param intLogo Logo
	 * @param booleanVerticalLogo Vertical logo 
	 * @throws FileNotFoundException File error
	 * @throws DocumentException Document error
	 */
	private PdfReport(OutputStream outputStream,
			boolean booleanAutomaticNumbering, String stringHeaderTitle,
			int intLogo, boolean booleanVerticalLogo)
			throws FileNotFoundException, DocumentException {
		super(outputStream, booleanAutomaticNumbering, stringHeaderTitle,
				intLogo, booleanVerticalLogo);
	}

	/**
	 * Constructor.
	 * 
	 * @param outputStream Output stream
	 * @param booleanAutomaticNumbering Automatic page numbering
	 * @param stringHeaderTitle Header title
	 * @param intLogo Logo
	 * @param booleanVerticalLogo Vertical logo
	 * @param floatColumnWidths Column widths
	 * @throws FileNotFoundException File error
	 * @throws DocumentException Document error
	 */
	private PdfReport(OutputStream outputStream,
			boolean booleanAutomaticNumbering, String stringHeaderTitle,
			int intLogo, boolean booleanVerticalLogo, float[] floatColumnWidths)
			throws FileNotFoundException, DocumentException {
		super(outputStream, booleanAutomaticNumbering, stringHeaderTitle,
				intLogo, booleanVerticalLogo, floatColumnWidths);
	}

	/**
	 * Constructor.
	 * 
	 * @param outputStream Output stream
	 * @param booleanAutomaticNumbering Automatic page numbering
	 * @param stringHeaderTitle Header title
	 * @param intLogo Logo
	 * @param booleanVerticalLogo Vertical logo
	 * @param headerFooterHeader Header
	 * @param headerFooterFooter Footer
	 * @throws FileNotFoundException File error
	 * @throws DocumentException Document error
	 */
	private PdfReport(OutputStream outputStream,
			boolean booleanAutomaticNumbering, String stringHeaderTitle,
			int intLogo, boolean booleanVerticalLogo,
			HeaderFooter headerFooterHeader,
			HeaderFooter headerFooterFooter)
			throws FileNotFoundException, DocumentException {
		super(outputStream, booleanAutomaticNumbering, stringHeaderTitle,
				intLogo, booleanVerticalLogo, headerFooterHeader,
				headerFooterFooter);
	}

	/**
	 * Constructor.
	 * 
	 * @param outputStream Output stream
	 * @param booleanAutomaticNumbering Automatic page numbering
	 * @param stringHeaderTitle Header title
	 * @param intLogo Logo
	 * @param booleanVerticalLogo Vertical logo
	 * @param floatColumnWidths Column widths
	 * @param headerFooterHeader Header
	 * @param headerFooterFooter Footer
	 * @throws FileNotFoundException File error
	 * @throws DocumentException Document error
	 */
	private PdfReport(OutputStream outputStream,
			boolean booleanAutomaticNumbering, String stringHeaderTitle,
			int intLogo, boolean booleanVerticalLogo, float[] floatColumnWidths,
			HeaderFooter headerFooterHeader,
			HeaderFooter headerFooterFooter)
			throws FileNotFoundException, DocumentException {
		super(outputStream, booleanAutomaticNumbering, stringHeaderTitle,
				intLogo, booleanVerticalLogo, floatColumnWidths,
				headerFooterHeader, headerFooterFooter);
	}

	/**
	 * Constructor.
	 * 
	 * @param pdfDocument Report instance
	 */
	private PdfReport(BasePdfReport pdfDocument) {
		// Builds the report from an existing BasePdfReport instance.
		super(pdfDocument);
	}

	/**
	 * Obtains PdfReport document.
	 * 
	 * @return PdfReport document
	 */
	@Override
	public final Document createDocument() throws Exception {
		return null;
	}

	/**
	 * Renders report.
	 * 
	 * @param reportSource Report data
	 * @param headerFooterRawData Header/footer data
	 * @throws Exception
	 *             Creating and rendering report error
	 */
	private void renderReport(ReportData reportSource, HeaderFooter2 headerFooterRawData)
			throws Exception {
		// Plain rendering: the footer and row-number style arguments are passed as null.
		renderReportWithOptions(reportSource, headerFooterRawData, null, null);
	}

	/**
	 * Renders report with options.
	 * 
	 * @param reportSource Report data
	 * @param headerFooterRawData Header/footer data
	 * @param headerFooterFooter Footer
	 * @param headerFooterRowNumberStyle Row number style
	 * @throws Exception Creating and rendering report error
	 */
	private void renderReportWithOptions(ReportData reportSource,
            HeaderFooter2 headerFooterRawData,
            HeaderFooter2 headerFooterFooter,
            HeaderFooter2 headerFooterRowNumberStyle)
			throws Exception {
		
		// The template page is added to the direct content before the renderer draws, so rendered
		// output is written after it on the same page.
		PdfContentByte directContent = writer.getDirectContent();
		org.jdom.Document document = reportSource.document;
		// Only page 1 of the template is used, both for addTemplate and for the renderer.
		PdfReader reader = new PdfReader(reportSource.template);
		this.addTemplate(directContent, reader, 1);
		PdfRenderer renderer = new PdfRenderer(document);
		// The three HeaderFooter2 values are passed to the renderer unchanged, nulls included.
		renderer.render(directContent, reader, 1, headerFooterRawData,
				headerFooterFooter, headerFooterRowNumberStyle);
	}

	/**
	 * Obtains output stream.
	 * 
	 * @return OutputStream instance
	 * @throws IOException Obtaining output stream error
	 */
	private OutputStream getOutputStream() throws IOException {
		// This calls closeDocument before returning the stream, so it must only be called once all
		// rendering is finished.
		closeDocument();
		return this.outputStream;
	}

	/**
	 * Overides get margins.
	 * 
	 * @return Margins
	 */
	@Override
	public final float[] getMargins() {
		// All four margins are 3f. Their order and unit follow BasePdfReport.getMargins.
		return new float[] { 3f, 3f, 3f, 3f };
	}
}
