/*
 * Rewrites an XML audit file with a SAX handler. It keeps only the elements whose root-to-element
 * path is on a fixed list, and, once customers have been scanned, only the master-file customers
 * that source documents refer to. scanCustomers parses first with scanning set: it collects the
 * CustomerID texts of invoices, work documents and payments, rejects a file whose AuditFileVersion
 * differs from the expected one, and then switches to filtering. filter parses again, writing the
 * XML declaration and each listed element to a writer in the declared encoding, and holds each
 * Customer in a buffer until its CustomerID shows whether it is kept. The callbacks share the
 * element stack, the text buffer, the id set and the mode flags, so calls on one instance must not
 * overlap, and scanCustomers must run before filter for customers to be dropped.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Rewrites a SAF-T(PT) file informing the state of this process.
 * <ul>
 * <li> only the known element paths are written to the output</li>
 * <li> in the master files only the customers referenced by invoices,
 * work documents or payments are kept</li>
 * </ul>
 * 
 */
public final class SaftFilter extends DefaultHandler implements ProgressSource, ValidationCallback {
	
	/**
	 * Platform separator, appended after the declaration, after container start tags and after
	 * every end tag.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");
	/**
	 * Whitelist of full paths from the root, with names joined and each ended by "/" exactly as
	 * currentPath builds them; an element is written only when its exact path is listed.
	 */
	private static final List elementPaths = new ArrayList();
	/**
	 * Matched against the local name alone, so "Line" or "Tax" gets a break in whichever section
	 * it appears.
	 */
	private static final List lineBreakElements;
	
	/*
	 * element paths written to the output
	 */
	static {

		elementPaths.add("AuditFile/");

		elementPaths.add("AuditFile/Header/");
		elementPaths.add("AuditFile/Header/AuditFileVersion/");
		elementPaths.add("AuditFile/Header/CompanyID/");
		elementPaths.add("AuditFile/Header/TaxRegistrationNumber/");
		elementPaths.add("AuditFile/Header/TaxAccountingBasis/");
		elementPaths.add("AuditFile/Header/FiscalYear/");
		elementPaths.add("AuditFile/Header/StartDate/");
		elementPaths.add("AuditFile/Header/EndDate/");
		elementPaths.add("AuditFile/Header/CurrencyCode/");
		elementPaths.add("AuditFile/Header/DateCreated/");
		elementPaths.add("AuditFile/Header/TaxEntity/");
		elementPaths.add("AuditFile/Header/SoftwareCertificateNumber/");

		elementPaths.add("AuditFile/MasterFiles/");
		elementPaths.add("AuditFile/MasterFiles/Customer/");
		elementPaths.add("AuditFile/MasterFiles/Customer/CustomerID/");
		elementPaths.add("AuditFile/MasterFiles/Customer/CustomerTaxID/");
		// Only Country is listed under BillingAddress, so the other address children are left out
		// of the output.
		elementPaths.add("AuditFile/MasterFiles/Customer/BillingAddress/");
		elementPaths.add("AuditFile/MasterFiles/Customer/BillingAddress/Country/");

		elementPaths.add("AuditFile/SourceDocuments/");

		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/NumberOfEntries/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/TotalDebit/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/TotalCredit/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/InvoiceNo/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/DocumentStatus/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/DocumentStatus/InvoiceStatus/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/DocumentStatus/InvoiceStatusDate/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/EACCode/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/WithholdingTax/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/WithholdingTax/WithholdingTaxType/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/WithholdingTax/WithholdingTaxAmount/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/InvoiceStatus/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Hash/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/HashControl/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Period/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/InvoiceDate/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/InvoiceType/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/SelfBillingIndicator/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/SpecialRegimes/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/SpecialRegimes/SelfBillingIndicator/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/SpecialRegimes/CashVATSchemeIndicator/");
		elementPaths.add(
				"AuditFile/SourceDocuments/SalesInvoices/Invoice/SpecialRegimes/ThirdPartiesBillingIndicator/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/SystemEntryDate/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/CustomerID/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/LineNumber/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/OrderReferences/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/OrderReferences/OriginatingON/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/OrderReferences/OrderDate/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/DebitAmount/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/CreditAmount/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/Tax/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/Tax/TaxType/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/Tax/TaxCountryRegion/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/Tax/TaxCode/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/Tax/TaxPercentage/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/Tax/TaxAmount/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/TaxExemptionReason/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/DocumentTotals/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/DocumentTotals/TaxPayable/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/DocumentTotals/NetTotal/");
		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/DocumentTotals/GrossTotal/");

		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/NumberOfEntries/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/TotalDebit/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/TotalCredit/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/DocumentNumber/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/DocumentStatus/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/DocumentStatus/WorkStatus/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/DocumentStatus/WorkStatusDate/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Hash/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/HashControl/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Period/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/WorkDate/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/WorkType/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/EACCode/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/SystemEntryDate/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/CustomerID/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/LineNumber/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/OrderReferences/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/OrderReferences/OriginatingON/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/OrderReferences/OrderDate/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/DebitAmount/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/CreditAmount/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/Tax/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/Tax/TaxType/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/Tax/TaxCountryRegion/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/Tax/TaxCode/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/Tax/TaxPercentage/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/Tax/TaxAmount/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/TaxExemptionReason/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/DocumentTotals/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/DocumentTotals/TaxPayable/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/DocumentTotals/NetTotal/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/DocumentTotals/GrossTotal/");

		elementPaths.add("AuditFile/SourceDocuments/Payments/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/NumberOfEntries/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/TotalDebit/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/TotalCredit/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/PaymentRefNo/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Period/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/TransactionDate/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/PaymentType/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/DocumentStatus/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/DocumentStatus/PaymentStatus/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/DocumentStatus/PaymentStatusDate/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/SystemEntryDate/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/CustomerID/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/LineNumber/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/SourceDocumentID/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/SourceDocumentID/OriginatingON/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/SourceDocumentID/InvoiceDate/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/DebitAmount/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/CreditAmount/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/Tax/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/Tax/TaxType/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/Tax/TaxCountryRegion/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/Tax/TaxCode/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/Tax/TaxPercentage/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/Tax/TaxAmount/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/TaxExemptionReason/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/DocumentTotals/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/DocumentTotals/TaxPayable/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/DocumentTotals/NetTotal/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/DocumentTotals/GrossTotal/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/WithholdingTax/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/WithholdingTax/WithholdingTaxType/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/WithholdingTax/WithholdingTaxAmount/");

		elementPaths.add("AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/TaxExemptionCode/");
		elementPaths.add("AuditFile/SourceDocuments/WorkingDocuments/WorkDocument/Line/TaxExemptionCode/");
		elementPaths.add("AuditFile/SourceDocuments/Payments/Payment/Line/TaxExemptionCode/");
	}
	
	/** Elements whose start tag is followed by a line break. */
	static {
		lineBreakElements = new ArrayList();
		lineBreakElements.add("AuditFile");
		lineBreakElements.add("Header");
		lineBreakElements.add("MasterFiles");
		lineBreakElements.add("Customer");
		lineBreakElements.add("SourceDocuments");
		lineBreakElements.add("SalesInvoices");
		lineBreakElements.add("Invoice");
		lineBreakElements.add("Line");
		lineBreakElements.add("Tax");
		lineBreakElements.add("DocumentTotals");
		lineBreakElements.add("DocumentStatus");
		lineBreakElements.add("OrderReferences");
		lineBreakElements.add("SpecialRegimes");
		lineBreakElements.add("WorkingDocuments");
		lineBreakElements.add("WorkDocument");
		lineBreakElements.add("Payments");
		lineBreakElements.add("Payment");
	}
	
	/**
	 * Local names of the open elements, root first; pushed in startElement and popped in
	 * endElement in both modes, so currentPath always reflects the current nesting.
	 */
	private final Stack<String> elementStack = new Stack<String>();
	
	/**
	 * Used as a set: keys are CustomerID texts collected while scanning, values are always null,
	 * and duplicate ids collapse into one key; nothing here clears it between calls.
	 */
	private final Map customerIds = new HashMap();
	
	private Writer writer = null;
	
	private String xmlHeader = null;
	
	private String encoding = null;
	
	/**
	 * Text of the innermost open element; replaced at every start tag and set to null at every end
	 * tag.
	 */
	private StringBuilder textBuffer = null;
	
	private long fileLength = 0;
	
	private ByteCountingReader input = null;
	
	/**
	 * Volatile so that a flag set from another thread is seen by the parsing thread; each
	 * document, element and text callback checks it.
	 */
	public volatile boolean cancelled = false;
	
	// scanning for customer ids
	private boolean scanning = false;
	// filtering customers section
	private boolean filtering = false;
	
	// Customer tag content
	private StringBuilder customerBuffer = null;

	/**
	 * Compared with the AuditFileVersion text only while scanning.
	 */
	private AuditFileVersions expectedVersion;
	
	public SaftFilter(AuditFileVersions expectedVersion){
		this.expectedVersion = expectedVersion;
	}
	
	/**
	 * Scans the file for the customer ids referenced by invoices, work documents
	 * and payments, and checks the audit file version against the expected one.
	 * 
	 * @param file
	 * 
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public final void scanCustomers(File file) throws SAXException, IOException, ParserConfigurationException {

		// parsing
		try {

			// parser factory
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With both features off, the parser does not fetch external general or parameter
			// entities named in the file; filter repeats the same factory setup.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// obtain instance of the sax parser and parse the file
			SAXParser parser = factory.newSAXParser();

			// SAX does not report the XML declaration to the handler, so it is read with a
			// separate reader before parsing; scanning needs it only for the encoding.
			this.xmlHeader = readXmlHeader(file);
			// encoding declared in the header, used for the output writer
			this.encoding = extractEncoding(xmlHeader);
			// The file length and the byte-counting input together let getBytesRead divided by
			// getFileLength serve as a progress fraction.
			this.fileLength = file.length();
			this.input = new ByteCountingReader(new FileInputStream(file));

			// With scanning set, the callbacks only track nesting and text, collect customer ids
			// and check the version; nothing is written, so no writer is needed.
			this.scanning = true;
			parser.parse(input, this);

		} catch (Throwable cause) {

			// Cleanup also runs on failure, cancellation included: the mode still switches to
			// filtering with whatever ids were collected, the stack is emptied so the next parse
			// starts from the root, and the input is closed before the throwable propagates.
			this.scanning = false;
			this.filtering = true;
			this.elementStack.clear();
			
			if (this.input != null){
				this.input.close();
			}
			
			throw cause;
		}

		// Same reset as on the failure path, so a following filter call checks customers against
		// the collected ids.
		this.scanning = false;
		this.filtering = true;
		this.elementStack.clear();
		
		if (this.input != null){
			this.input.close();
		}
	}
	
	/**
	 * Writes the known elements of the file to the output; when the customers
	 * were scanned before, only the referenced customers are kept.
	 * 
	 * @param file
	 * @param output
	 * 
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public final void filter(File file, OutputStream output) throws SAXException, IOException, ParserConfigurationException {

		// parsing
		try {

			// parser factory
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// obtain instance of the sax parser and parse the file
			final SAXParser parser = factory.newSAXParser();
			
			this.xmlHeader = readXmlHeader(file);
			
			// encoding declared in the header, used for the output writer
			this.encoding = extractEncoding(xmlHeader);
			this.fileLength = file.length();
			this.input = new ByteCountingReader(new FileInputStream(file));
			
			// A missing or blank declared encoding falls back to UTF-8; a name the JVM does not
			// support makes Charset.forName throw, and the catch below rethrows that after
			// cleanup.
			if (StringUtil.isBlank(this.encoding)){
				this.writer = new BufferedWriter(new OutputStreamWriter(output, Charset.forName("UTF-8")));
			}else{
				this.writer = new BufferedWriter(new OutputStreamWriter(output, Charset.forName(this.encoding)));
			}
			
			// filtering keeps the value that scanCustomers left; on a fresh instance it is false
			// and every listed Customer is written.
			parser.parse(input, this);

		} catch (Throwable cause) {
			
			// Only the stack and the input are cleaned up here; the writer is closed by
			// endDocument alone.
			this.elementStack.clear();
			
			if (this.input != null){
				this.input.close();
			}
			
			throw cause;
		}

		this.elementStack.clear();
		
		if (this.input != null){
			this.input.close();
		}
	}

	/**
	 * 
	 * @see unnamed.ProgressSource#getFileLength()
	 */
	@Override
	public final long getFileLength() {
		return this.fileLength;
	}
	
	/**
	 * 
	 * @see unnamed.ProgressSource#getBytesRead()
	 */
	@Override
	public final long getBytesRead() {
		// Reports the count kept by the input of the latest parse, or 0 before any parse; the
		// input is closed but not cleared, so the final count stays readable.
		return this.input != null ? this.input.bytesRead : 0;
	}
	
	/**
	 * @see unnamed.ValidationCallback#setCancelled(boolean)
	 */
	@Override
	public final synchronized void setCancelled(boolean cancelled) {
		// Setting true makes the next document, element or text callback throw
		// ValidationCancelledException, which ends the parse.
		this.cancelled = cancelled;
	}
	
	/**
	 * @see unnamed.ValidationCallback#isCancelled()
	 */
	@Override
	public final synchronized boolean isCancelled() {
		return this.cancelled;
	}
	
	/**
	 * Uses the encoding from the latest header read, so before any parse it is null and UTF-8 is
	 * chosen; filter later replaces this writer with its own.
	 */
	public final void setOutput(OutputStream output) {
		
		if (StringUtil.isBlank(this.encoding)){
			this.writer = new BufferedWriter(new OutputStreamWriter(output, Charset.forName("UTF-8")));
		}else{
			this.writer = new BufferedWriter(new OutputStreamWriter(output, Charset.forName(this.encoding)));
		}
	}

	/* ---------------- SAX START -----------------*/
	
	/**
	 * @see DefaultHandler#startDocument()
	 */
	@Override
	public final void startDocument() throws SAXException {
		
		if (this.cancelled)
			throw new ValidationCancelledException();
		
		// The scanning pass writes nothing at all.
		if (this.scanning)
			return;
		
		// When the file had no declaration, xmlHeader is "" and only a line separator is written.
		writeText(this.xmlHeader + lineSeparator);
	}

	/**
	 * @see DefaultHandler#startElement(String, String, String, Attributes)
	 */
	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		
		if (this.cancelled)
			throw new ValidationCancelledException();

		// strip prefix
		final String elementName = localName(qName);

		elementStack.push(elementName);

		// Scanning needs only each element's text, for the CustomerID and AuditFileVersion checks
		// in endElement.
		if (this.scanning) {
			this.textBuffer = new StringBuilder();
			return;
		}

		final String elementPath = currentPath();
		
		// Only exact listed paths produce a start tag. An unlisted element is skipped together
		// with its text, but it stays on the stack so that its children still get correct paths.
		if (elementPaths.contains(elementPath)) {

			final StringBuilder attributesBuffer = new StringBuilder();

			if (attributes != null) {
				for (int i = 0; i < attributes.getLength(); i++) {
					String name = attributes.getQName(i);
					// Attributes are written back in document order under their qualified names.
					attributesBuffer.append(" ").append(name).append("=\"").append(attributes.getValue(i)).append("\"");
				}
			}

			String elementContent = "<" + qName + attributesBuffer.toString() + ">";
			
			// Containers get a line break after the start tag; leaves do not, so their text, which
			// endElement prepends to the end tag, follows the start tag directly.
			if (lineBreakElements.contains(elementName)){
				elementContent += lineSeparator;
			}

			if (this.filtering) {

				// Only the master-file Customer path ends this way; "Invoice/CustomerID/" fails
				// the "Customer/CustomerID/" tests below because those need "Customer/" right
				// before the id. A new buffer here replaces the one left by the previous customer.
				if (elementPath.endsWith("Customer/")) {

					this.customerBuffer = new StringBuilder();
					this.customerBuffer.append(elementContent);

				} else if (elementPath.endsWith("Customer/CustomerID/")
						|| elementPath.endsWith("Customer/CustomerTaxID/")
						|| elementPath.endsWith("Customer/BillingAddress/")
						|| elementPath.endsWith("Customer/BillingAddress/Country/")) {

					// After the CustomerID check has nulled the buffer, later children of a
					// rejected customer have nowhere to go and are dropped.
					if (this.customerBuffer != null) {

						this.customerBuffer.append(elementContent);
					}

				} else {

					// Everything outside the customer section goes straight to the writer, in
					// filtering mode too.
					writeText(elementContent);
				}

			} else {

				writeText(elementContent);
			}
		}
		
		// Every element, listed or not, gets a fresh buffer. A container's text before its first
		// child is discarded when that child replaces the buffer, so only leaf text reaches
		// endElement.
		this.textBuffer = new StringBuilder();
	}

	/**
	 * @see DefaultHandler#endElement(String, String, String)
	 */
	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {

		if (this.cancelled)
			throw new ValidationCancelledException();

		final String elementPath = currentPath();
		
		final AuditFileVersions version;
		
		// Checked only while scanning. An unrecognised version string, for which parse returns
		// null, passes; only a recognised version other than the expected one aborts, with a
		// FormatException that names both versions.
		if (elementPath.endsWith("AuditFile/Header/AuditFileVersion/") && this.scanning && (version = AuditFileVersions.parse(this.textBuffer.toString().trim())) != null && this.expectedVersion != version){
			throw new FormatException("Versão de SAF-T(PT) inválida. Está a efetuar o envio de ficheiro com a versão " + version.versionName.toLowerCase() +
                    "\n no entanto indicou que seria a versão " + this.expectedVersion.versionName.toLowerCase());
		}
		
		if (this.scanning) {

			if (elementPath.endsWith("Invoice/CustomerID/") || elementPath.endsWith("Payment/CustomerID/")
					|| elementPath.endsWith("WorkDocument/CustomerID/")) {

				// The collected text is stored untrimmed, and the filtering check looks up the
				// same untrimmed form, so the two passes agree.
				customerIds.put(this.textBuffer.toString(), null);
			}
			
			// Pops and clears before returning, mirroring the end of this method, so the stack
			// stays balanced while scanning.
			elementStack.pop();
			this.textBuffer = null;
			return;
		}

		if (elementPaths.contains(elementPath)) {

			String elementContent = "</" + qName + ">" + lineSeparator;
			
			// For a leaf, textBuffer still holds its text, which goes just before the end tag:
			// "<CustomerID>" is written first and then "C1</CustomerID>". For a container, a
			// child's end tag has already set it to null, so only the tag is written.
			if (this.textBuffer != null) {
				elementContent = this.textBuffer.toString() + elementContent;
			}

			if (this.filtering) {

				if (elementPath.endsWith("Customer/")) {
					
					// The whole buffered customer is written at its end tag, but only if the
					// buffer survived the CustomerID check; a Customer with no CustomerID child
					// keeps its buffer and is written.
					if (this.customerBuffer != null) {
						
						this.customerBuffer.append(elementContent);
						writeText(this.customerBuffer.toString());
					}

				} else if (elementPath.endsWith("Customer/CustomerID/")) {
					
					// Keeps the customer only if its id was seen while scanning. Otherwise the
					// buffer is dropped, so nothing of this Customer is written, including
					// children that were buffered before the id.
					if (customerIds.containsKey(this.textBuffer.toString())) {
						
						this.customerBuffer.append(elementContent);
					} else {
						
						this.customerBuffer = null;
					}

				} else if (elementPath.endsWith("Customer/CustomerTaxID/")
						|| elementPath.endsWith("Customer/BillingAddress/")
						|| elementPath.endsWith("Customer/BillingAddress/Country/")) {

					if (this.customerBuffer != null) {

						this.customerBuffer.append(elementContent);
					}

				} else {
					
					writeText(elementContent);
				}

			} else {
				writeText(elementContent);
			}
		}

		// The pop comes after the path was used above, so currentPath still included this element.
		elementStack.pop();
		this.textBuffer = null;
	}

	/**
	 * @see DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		
		if (this.cancelled)
			throw new ValidationCancelledException();
		
		// Text that arrives while textBuffer is null is dropped: text outside any element, or text
		// inside a parent after a child has closed. SAX may split one text node over several
		// calls, and the append joins them.
		if (this.textBuffer != null) {
			
			String str = new String(ch, start, length);
			
			this.textBuffer.append(StringUtil.normalizeText(str));
		}
	}

	/**
	 * @see DefaultHandler#endDocument()
	 */
	@Override
	public final void endDocument() throws SAXException {
		
		if (this.writer != null){
			
			try {
				// Closing flushes the buffered writer and closes the output stream it wraps; this
				// happens before the cancel check, so written output is flushed even when the
				// parse then ends as cancelled.
				this.writer.close();
			} catch (IOException cause) {
				// ignore
			}
		}
		
		if (this.cancelled)
			throw new ValidationCancelledException();
	}

	/**
	 * Treat validation warnings as errors
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#warning(org.xml.sax.SAXParseException)
	 */
	@Override
	public final void warning(SAXParseException e) throws SAXException {
		
		// Warnings abort the parse just as errors do, and surface from scanCustomers or filter
		// after their cleanup.
		throw e;
	}

	/**
	 * Forward validation errors
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
	 */
	@Override
	public final void error(SAXParseException e) throws SAXException {
		
		throw e;
	}

	/**
	 * Forward validation fatal errors
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	@Override
	public final void fatalError(SAXParseException e) throws SAXException {
		
		throw e;
	}
	/* ---------------- SAX END -----------------*/

	/* ---------------- PRIVATE START -----------------*/
	
	/*
	 * Reads the XML declaration at the start of the file, or "" when none
	 * is found before the AuditFile element.
	 */
	private String readXmlHeader(File saftFile) throws IOException {
	
		BufferedReader reader = null;
		
		try {
			
			// FileReader decodes with the platform default charset.
			reader = new BufferedReader(new FileReader(saftFile));
			
			StringBuilder header = new StringBuilder();
			boolean capture = false;
			
			// NUL characters are skipped throughout; see readSkippingNulls.
			int next = readSkippingNulls(reader);
			
			while(next != -1){
				
				char actual = (char) next;
				
				// Once "<?" has been seen, every character is copied, including the '?' tested
				// below, until "?>" ends the declaration.
				if (capture){
					header.append(actual);
				}
				
				// Characters before the first '<', such as leading whitespace, are ignored. A '<'
				// not followed by '?' means the file starts with an element and has no
				// declaration, so "" is returned.
				if (actual == '<'){
					
					header.append(actual);
					
					if ((next = readSkippingNulls(reader)) == -1){
						return "";
					}
					
					if ((actual = (char) next) != '?'){
						return "";
					}
					
					header.append(actual);
					capture = true;
					
				} else if (actual == '?'){
					
					if ((next = readSkippingNulls(reader)) == -1){
						return "";
					}
					
					// A '?' followed by '>' completes the declaration, so a whole line such as
					// <?xml version="1.0" encoding="UTF-8"?> is returned; any other character is
					// kept and the scan goes on.
					if ((actual = (char) next) == '>'){
						
						header.append(actual);
						return header.toString();
					}else{
						
						header.append(actual);
					}
				}
				
				next = readSkippingNulls(reader);
				
				// Stops once the collected text contains the root element name, giving "" instead
				// of reading the rest of the file.
				if (header.toString().contains("AuditFile")){
					return "";
				}
			}
		}
		finally{
			if (reader != null){
				reader.close();
			}
		}
		// End of file was reached without a complete declaration.
		return "";
	}
	
	private static int readSkippingNulls(BufferedReader reader)
			throws IOException {
		int next;

		// Loops until it reads a non-zero character, or -1 at end of stream.
		while ((next = reader.read()) == 0) {
			// ignore
		}

		return next;
	}
	
	/**
	 * Joins the open element names root first, each followed by "/"; a stack of AuditFile,
	 * MasterFiles and Customer gives "AuditFile/MasterFiles/Customer/", the form elementPaths
	 * uses.
	 */
	private String currentPath() {
		
		StringBuilder path = new StringBuilder();
		
		for (String element: this.elementStack){
			path.append(element + "/");
		}
		return path.toString();
	}

	/**
	 * Keeps the part after the last colon, so "a:b:Tax" gives "Tax"; a name without a colon is
	 * returned unchanged.
	 */
	private static String localName(String qName) {
		
		final int colon = qName.lastIndexOf(':');
		
		if (colon != -1) {
			return qName.substring(colon + 1);
		}
		return qName;
	}
	
	private static String extractEncoding(final String header){
		
		// Returns null when the header is not an XML declaration, including the "" that
		// readXmlHeader gives for files without one.
		if (!header.trim().startsWith("<?xml")){
			
			return null;
		}
		
		// Matches the encoding pseudo-attribute with either quote style and optional spaces, for
		// example encoding = 'UTF-8'.
		Pattern pattern = Pattern.compile("encoding\\s*=\\s*[\"']\\s*[\\w-]+\\s*[\"']");
		Matcher matcher = pattern.matcher(header);
		
		String result = null;
		
		if (matcher.find()){
			
			result = matcher.group();
		}else{
			
			return null;
		}
		
		if (StringUtil.isBlank(result)){
			
			return null;
		}
		
		// The matched text holds exactly one '=', because the value pattern cannot contain one.
		// For encoding = 'UTF-8', parts[1] is " 'UTF-8'", trimming gives "'UTF-8'", and cutting
		// the quotes gives UTF-8.
		String[] parts = result.split("=");
		
		result = parts[1].trim();
		result = result.substring(1, result.length() - 1); //remove quotes 
		result = result.trim();
		
		return result;
	}
	
	/**
	 * Reached only outside scanning, after a writer has been set; an IOException is rethrown as a
	 * SchemaException that carries the text that failed to be written.
	 */
	private void writeText(final String text) throws SchemaException {
		
		try {
			this.writer.write(text.toCharArray());
		} catch (IOException cause) {
			throw new SchemaException("Error writing '" + text +"' to outputstream", cause);
		}
	}
	
	/* ---------------- PRIVATE END -----------------*/
}
