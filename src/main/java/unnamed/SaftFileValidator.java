package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that validates a SAF-T file in one pass. Checks run when an element closes and are
 * keyed by the path suffix of that element. The first failure throws and ends the parse. All
 * per-file state lives in fields that are never reset, so one instance serves one file.
 */
public final class SaftFileValidator extends DefaultHandler implements ProgressSource, ValidationCallback {

	/**
	 * XML Version supported by the validator.
	 */
	private static final String XML_VERSION = "1.0";
	
	/**
	 * Default buffer size used for the validation of prolog XML version
	 */
	private static final int READ_BUFFER_SIZE = 100;

    /**
     * Locator for the current parse position
     */
    private Locator locator;

    /**
     * Logger for auditing
     */
    private final AuditLogger logger;

    /**
     * Reference for the XML parser
     */
    private final SAXParser parser;

    /**
     * Optional listener that receives every parser event.
     */
    public SaftFilter listener;

    /**
     * A stack to determine the XPath of the element in which the validator is
     * currently validating. See {@link #currentPath()}.
     */
    private final Stack elementStack = new Stack();

    /*
    * -------------------------------------------------------- Runtime info
    */

    /**
     * The current text value for the element being processed.
     */
    private StringBuilder textBuffer;

    private String pendingText;

    /**
     * Date range for the validation. Set according to the information on the
     * file header.
     */
    private SafDate endDate = null;
    /**
     * Header dates used as the allowed range for every invoice and payment date. They stay null if
     * the header element is missing or unparseable.
     */
    private SafDate startDate = null;

    /**
     * The reporting period, built from the "ano" and "mes" parameters.
     */
    private SafDate periodEnd;
    private SafDate periodStart;

    private boolean validateRegNumber = true;


    /*
    * -------------------------------------------------------- Instance info
    */

    /**
     * Flag to stop parsing if needed.
     */
    public volatile boolean stopped = false;

    /**
     * Flag keeping track of whether all the invoices are dated before
     * {@link Messages#CUTOVER_DATE}.
     */
    private boolean invoicesBeforeCutover = true;

    /**
     * Flag keeping track of whether all the payments are dated before
     * {@link Messages#CUTOVER_DATE}.
     */
    private boolean paymentsBeforeCutover = true;

    /**
     * Stays true until a payment dated inside the reporting period is found.
     */
    private boolean noPaymentInPeriod = true;

    /**
     * Stays true until an invoice dated inside the reporting period is found.
     */
    private boolean noInvoiceInPeriod = true;

    /*
    * -------------------------------------------------------- Validation counters
    */

    private BigDecimal lineTaxAmount = null;
    /**
     * Tax values of the line being read. They are shared by invoice, payment, work document and
     * stock movement lines and reset to null when each line closes. Null means the line had no
     * such element.
     */
    private BigDecimal lineTaxPercentage = null;

    /**
     * The invoice's net total as stated in the file.
     */
    private BigDecimal netTotal = BigDecimal.ZERO;

    /**
     * Invoice Total Debit Amount for comparison. Defined on the header of the
     * SAF file.
     */
    private BigDecimal totalDebit = BigDecimal.ZERO;

    /**
     * Invoice Total Credit Amount for comparison. Defined on the header of the
     * SAF file.
     */
    private BigDecimal totalCredit = BigDecimal.ZERO;

    /**
     * The computed net total for an invoice's debit and credit amounts. This
     * value is calculated for each invoice so it can be compared to the one
     * provided in each invoice. See
     * {@link #collectInvoiceAmounts(String, String)}.
     */
    private BigDecimal netTotalComputed = BigDecimal.ZERO;

    /**
     * As it happens with invoice's total, the total debit and total credit of
     * all invoices must match the ones defined at the header of the SAF file.
     */
    private BigDecimal debitSum = BigDecimal.ZERO;
    private BigDecimal creditSum = BigDecimal.ZERO;

    private long fileSize = 0;
    /**
     * Invoice count stated in SalesInvoices/NumberOfEntries. It stays 0 if that element is absent,
     * so a file with invoices but no count fails the level 3 count check.
     */
    private long numberOfEntries = 0;
    
    /**
     * Cumulative levels: 1 runs key and line checks, 2 adds date checks, 3 adds total checks.
     * Below 1 no element check runs.
     */
    private final int validationLevel;

    /*
    * -------------------------------------------------------- Hashmaps and Sets
    */

    /**
     * A map with the following structure:
     *
     * +$invoiceNumber -> null
     *
     * Used to ensure that the number of invoices stated on the header of the
     * invoices file matches the one contained on the body of the file. Also to
     * check for duplicate invoice numbers.
     */
    private final Map invoiceNumbers = new HashMap();

    /**
     * A map with the following structure:
     *
     * +$paymentRef -> null
     *
     * Used to check for duplicate payment references and to count the
     * payments.
     */
    private final Map paymentRefs = new HashMap();

    /**
     * Holds a reference for every customer. Used to ensure that there are no
     * duplicated customers and to ensure that every customer id referenced by
     * invoices, payments or work documents exists.
     */
    private final Map customerIds = new HashMap();

    /**
     * A map with the following structure:
     *
     * +$workDocNo -> null
     *
     * Used for validation of duplicate work document numbers.
     */
    private final Map workDocNumbers = new HashMap();


    /**
     * Counts the bytes read from the file being validated.
     */
    private ByteCountingReader reader = null;

    /**
     * Taken from the "emitente" parameter and compared with every TaxRegistrationNumber element.
     */
    private String taxRegistrationNumber;
    private String paymentTaxType = null;
    /**
     * Empty until the header's AuditFileVersion is read. The per-line tax checks run only when it
     * equals the R04 version, so they apply only to lines that come after that header element.
     */
    private String fileVersion = "";
    private String paymentType = "";
    /**
     * Used only to name the invoice in a total mismatch message.
     */
    private String lastInvoiceNo = null;
    /**
     * Kept until the next InvoiceType element. Each invoice's lines are therefore signed by its
     * own type only when InvoiceType precedes them.
     */
    private String invoiceType = null;
    private String taxExemptionCode = null;
    private String taxExemptionReason = null;


    /**
     * The parameters "ano", "mes" and "validationLevel" must be decimal strings. A missing or
     * non-numeric one throws NumberFormatException here.
     */
    public SaftFileValidator(SAXParser parser, AuditLogger logger, Map parameters, boolean validateRegNumber) {
        this.parser = parser;
        this.logger = logger;

        this.taxRegistrationNumber = (String) parameters.get("emitente");
        // "mes" is one-based and is decremented before being passed on. For example, ano "2021"
        // and mes "3" give SafDate(2021, 2, 1).
        this.periodStart = new SafDate(Integer.valueOf((String)parameters.get("ano")).intValue(), Integer.valueOf((String)parameters.get("mes")).intValue()-1, 1);
        this.periodEnd = new SafDate(this.periodStart);
        // One month after periodStart, minus one day, so the period covers that whole month
        // inclusive.
        this.periodEnd.addMonths(1)
            .addDays(-1);
        this.validationLevel = Integer.valueOf((String)parameters.get("validationLevel"));
        this.validateRegNumber = validateRegNumber;
    }

    /**
     * Gets the total file size, in bytes.
     */
    @Override
    public final synchronized long getFileLength() {
        return fileSize;
    }

    /**
     * Gets the total number of bytes read so far while parsing a file.
     */
    @Override
    public final synchronized long getBytesRead() {
        // The reader exists only once validateFile has opened the file, so progress is 0 before
        // that.
        if (reader != null) {
            return reader.bytesRead;
        } else {
            return 0;
        }
    }

    /**
     * Sets the cancel flag. Should be used for cancelling a parsing when it is
     * running.
     */
    @Override
    public final synchronized void setCancelled(boolean aStopped) {
        this.stopped = aStopped;
    }

    /**
     * Gets the cancel flag.
     */
    @Override
    public final synchronized boolean isCancelled() {
        return stopped;
    }

    /**
     * Forwards the start of the document to the listener, if any.
     */
    @Override
    public final void startDocument() throws SAXException {

        if (listener != null) {
            listener.startDocument();
        }
    }

    /**
     * The namespace prefix of the element name is dropped. The current element
     * path (for error log triage) is kept track using a stack.
     */
    @Override
    public final void startElement(String uri, String localName, String qName,
                                   Attributes attributes) throws SAXException {

        // Cancellation is checked in every callback. setCancelled(true) from another thread aborts
        // the parse at the next tag or text chunk by throwing.
        if (stopped) {
            throw new ValidationCancelledException();
        }

        // ----- Keeps track of the current element, for triaging purposes -----
        int idx = qName.lastIndexOf(':');
        // "ns:Invoice" and "Invoice" both push "Invoice", so path checks do not depend on the
        // namespace prefix.
        if (idx != -1) {
            elementStack.push(qName.substring(idx + 1));
        } else {
            elementStack.push(qName);
        }

        // hand over to the client
        if (listener != null) {
            listener.startElement(uri, localName, qName, attributes);
        }

        // each tag has its own buffer (even if used only for attributes)
        textBuffer = new StringBuilder();
    }

    /**
     * Handles character data. Every time chars are parsed they will be appended
     * to the current text buffer.
     */
    @Override
    public final void characters(char[] chars, int start, int length)
            throws SAXException {

        if (stopped) {
            throw new ValidationCancelledException();
        }

        // Parser can return only parts of the character subsequence so to
        // retrieve the full text node it's best to append all characters
        // returned by the parser
        textBuffer.append(new String(chars, start, length));

        // hand over to the client
        if (listener != null) {
            listener.characters(chars, start, length);
        }
    }

    /**
     * EndElement validates the most inner element found so far, since only
     * then its full text is known and values collected from earlier elements
     * are available.
     *
     * Consider the following xml:
     *
     * &lt;Invoice&gt; &lt;CustomerID&gt;123&lt;/CustomerID&gt;
     * &lt;TaxAmount&gt;0.17&lt;/TaxAmount&gt; ... &lt;/invoice&gt;
     *
     * In the 'Invoice' startElement the CustomerID has not been encountered
     * yet.
     *
     * After every validation this method pops the latest node from the
     * element stack. In this example, the 'TaxAmount' was pushed to the stack
     * when it's startElement was read. After validation that element is
     * popped, leaving only the 'Invoice' one in the stack.
     */
    @Override
    public final void endElement(String uri, String localName, String qName)
            throws SAXException {

        if (stopped) {
            throw new ValidationCancelledException();
        }

        // The path is taken before the pop, so it ends with the closing element, for example
        // "AuditFile/SourceDocuments/SalesInvoices/Invoice/InvoiceNo/".
        String bufferedPath = currentPath();
        // The buffer is replaced at each start tag and not restored at the end tag. For an element
        // with children it holds only the text after its last child, so only leaf text carries
        // values.
        String text = textBuffer.toString();

        // Values are collected before the checks run, so a check on this element already sees what
        // was stored for it.
        collectValues(bufferedPath, text);
        validateElement(bufferedPath, text);

        // hand over to the client
        if (listener != null) {
            listener.endElement(uri, localName, qName);
        }

        // unconditionally pop the elementStack
        elementStack.pop();
    }

    /**
     * Upon ending the parsing of the document, checks that the file holds
     * some transactions and that the dates agree with the reporting period.
     */
    @Override
    public final void endDocument() throws SAXException {

        // Makes sure there are some transactions, either invoices or payments.
        if (getInvoiceCount()==0 && getPaymentCount()==0) {
            // The counts come from key maps that are filled only at level 1 and above, so below
            // level 1 every file ends here. This check runs before the listener is told the
            // document ended.
            throw new ValidationException(Messages.EMPTY_FILE.format(null));
        }
        
        // hand over to the client
        if (listener != null) {
            listener.endDocument();
        }
        // This applies only to reporting periods in a year before the cutover year. It fails if
        // any invoice or payment was dated on or after the cutover date.
        if ((periodStart.getYear() < Messages.CUTOVER_DATE.getYear())
            && ((getInvoiceCount() > 0 && !invoicesBeforeCutover) 
            || (getPaymentCount() > 0 && !paymentsBeforeCutover))) {

            throw new ValidationException(Messages.PERIOD_MISMATCH.format(null));
        }
    }

    /**
     * Stores the locator used to report error positions.
     */
    @Override
    public final void setDocumentLocator(Locator aLocator) {

        this.locator = aLocator;
    }


    /*
    * -------------------------------------------------------- ErrorHandler
    * implementation
    */

    /**
     * Handles any SAXParseException thrown while parsing the XML content.
     */
    @Override
    public final void warning(SAXParseException exception) throws SAXException {

        // Warnings are treated as failures. The position is prepended, e.g. "Linha: 12; coluna: 5;
        // ...".
        throw new SAXParseException("Linha: "
                + locator.getLineNumber() + "; coluna: " + locator.getColumnNumber()
                + "; " + exception.getMessage(), locator, exception);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void error(SAXParseException exception) throws SAXException {

        // Pattern.matches must match the whole message, hence the leading and trailing ".*". A
        // missing declaration for the root AuditFile, with or without prefix, means the file is
        // not in the expected schema at all. It is reported as a FormatException instead of a
        // content error.
        if (Pattern.matches(".*Cannot find the declaration of element '(\\w+:)?AuditFile'.*", exception
                .getMessage())) {
            throw new FormatException("Linha: " + locator.getLineNumber()
                    + "; coluna: " + locator.getColumnNumber()
                    + "; " + exception.getMessage(), exception);
        }
        // Every other schema error aborts the parse with the position prepended.
        throw new SAXParseException("Linha: " + locator.getLineNumber()
                + "; coluna: " + locator.getColumnNumber()
                + "; " + exception.getMessage(), locator, exception);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void fatalError(SAXParseException exception) throws SAXException {

        throw new SAXParseException("Linha: "
                + locator.getLineNumber() + "; coluna: " + locator.getColumnNumber()
                + "; " + exception.getMessage(), locator, exception);
    }

    /**
     * Runs the checks enabled by the validation level.
     */
    private void validateElement(String path, String text) throws SAXException {

        if (validationLevel >= 1)
            checkLevelOne(path, text);
        if (validationLevel >= 2)
            checkDates(path, text);
        if (validationLevel >= 3)
            checkLevelThree(path);
    }

    private void checkLevelThree(String path) throws ValidationException {
        checkTotals(path);
    }

    /**
     * Amounts are compared after rounding both sides to two decimals with HALF_DOWN, because
     * BigDecimal.equals also compares scale: 10.5 and 10.50 differ unrounded. For example, 10.005
     * rounds to 10.00 and 10.006 to 10.01.
     */
    private void checkTotals(String path) throws ValidationException {
        // This fires when SalesInvoices closes, after all its invoices, so the counts and sums are
        // final for that section. The count is the number of distinct invoice numbers.
        if (path.endsWith("SalesInvoices/")) {

            // verifica numero total de invoices
            if (this.numberOfEntries != getInvoiceCount()) {

                Object[] args = {
                        getInvoiceCount(), this.numberOfEntries
                };

                throw new ValidationException(Messages.ENTRY_COUNT_MISMATCH
                        .format(args));
            }

            // verifica o total de credito bate certo
            if (!totalCredit.setScale(2, BigDecimal.ROUND_HALF_DOWN).equals(creditSum.setScale(2,
                    BigDecimal.ROUND_HALF_DOWN))) {

                Object[] args = {
                        creditSum.toString(), totalCredit.toString()
                };

                throw new ValidationException(Messages.TOTAL_CREDIT_MISMATCH
                        .format(args));
            }

            // verifica o total de debito bate certo
            if (!totalDebit.setScale(2, BigDecimal.ROUND_HALF_DOWN).equals(debitSum.setScale(2,
                    BigDecimal.ROUND_HALF_DOWN))) {

                Object[] args = {
                        debitSum.toString(), totalDebit.toString()
                };

                throw new ValidationException(Messages.TOTAL_DEBIT_MISMATCH
                        .format(args));
            }
        }
        // verifica o total calculado contra o total no ficheiro
        if (path.endsWith("Invoice/")) {

            // This runs as each Invoice closes. A mismatch throws before the reset. After a match
            // both cursors go back to zero so the next invoice starts clean.
            if (!netTotal.setScale(2, BigDecimal.ROUND_HALF_DOWN).equals(
                    netTotalComputed.setScale(2, BigDecimal.ROUND_HALF_DOWN))) {

                Object[] args = {
                        this.lastInvoiceNo
                };

                throw new ValidationException(Messages.INVOICE_TOTAL_MISMATCH
                        .format(args));
            }

            // reset the invoice counter cursors for the next invoice
            netTotal = BigDecimal.ZERO;
            netTotalComputed = BigDecimal.ZERO;
        }
    }

    private void checkDates(String path, String text) throws ValidationException {

        checkInvoiceDates(path, text);
        checkPaymentDates(path, text);
    }

    private void checkInvoiceDates(String path, String text)
            throws ValidationException {

        // At the end of the invoices, at least one invoice must be dated
        // inside the reporting period. Every invoice date must be between the
        // header's start and end dates.
        if (path.endsWith("SalesInvoices/")) {

            // A flag that is still true means no invoice date fell inside periodStart..periodEnd,
            // both ends included. The check is skipped when there are no invoices.
            if (noInvoiceInPeriod && getInvoiceCount() > 0) {

                throw new ValidationException(Messages.MISSING_INVOICE_DATE
                        .format(null));
            }
        } else if (path.endsWith("Invoice/InvoiceDate/")) {

            try {
                // Unparseable dates are skipped here and do not affect the period flags.
                SafDate date = new SafDate(text);

                if (!date.isBetween(this.startDate, this.endDate)) {

                    Object[] args = {
                            date, this.startDate, this.endDate
                    };

                    throw new ValidationException(Messages.INVOICE_DATE_OUT_OF_PERIOD
                            .format(args));
                } else {
                    // checks the date precisely
                    // $Period
                    if (noInvoiceInPeriod && date.isOnOrAfter(this.periodStart)
                            && date.isOnOrBefore(this.periodEnd)) {

                        // Once cleared the flag stays cleared, because one invoice inside the
                        // reporting period is enough.
                        noInvoiceInPeriod = false;
                    }

                    // notes a date on or after the cutover
                    if (invoicesBeforeCutover && date.isOnOrAfter(Messages.CUTOVER_DATE)) {

                        // Recorded for endDocument, which rejects such dates only for periods in a
                        // year before the cutover year.
                        invoicesBeforeCutover = false;
                    }

                    if (!date.isOnOrAfter(Messages.MIN_DATE)) {

                        Object args[] = {
                                Messages.MIN_DATE
                        };

                        throw new ValidationException(Messages.INVOICE_DATE_BEFORE_MIN
                                .format(args));
                    }
                }
            } catch (DateParseException ignore) {
                // unparseable dates are ignored here
            }
        }
    }

    private void checkPaymentDates(String path, String text)
            throws ValidationException {

        // Every transaction date must be between the header's start and end
        // dates. At the end of the payments, at least one payment must be
        // dated inside the reporting period.
        if (path.endsWith("Payment/TransactionDate/")) {

            try {
                // Same rules as for invoice dates, applied to each payment's TransactionDate.
                SafDate date = new SafDate(text);

                if (!date.isBetween(this.startDate, this.endDate)) {

                    Object[] args = {
                            date, this.startDate, this.endDate
                    };

                    throw new ValidationException(Messages.PAYMENT_DATE_OUT_OF_PERIOD
                            .format(args));
                } else {
                    // checks the date precisely
                    // $Period
                    if (noPaymentInPeriod && date.isOnOrAfter(this.periodStart)
                            && date.isOnOrBefore(this.periodEnd)) {

                        // One payment inside the reporting period is enough. The flag never
                        // returns to true.
                        noPaymentInPeriod = false;
                    }

                    // notes a date on or after the cutover
                    if (paymentsBeforeCutover && date.isOnOrAfter(Messages.CUTOVER_DATE)) {

                        paymentsBeforeCutover = false;
                    }

                    if (!date.isOnOrAfter(Messages.MIN_DATE)) {

                        Object args[] = {
                                Messages.MIN_DATE
                        };

                        throw new ValidationException(Messages.PAYMENT_DATE_BEFORE_MIN
                                .format(args));
                    }
                }
            } catch (DateParseException ignore) {
                // ignore parse exception here
            }
        } else if (path.endsWith("Payments/")) {

            // This fires when Payments closes, after every payment has been seen.
            if (noPaymentInPeriod && getPaymentCount() > 0) {

                throw new ValidationException(Messages.MISSING_PAYMENT_DATE
                        .format(null));
            }
        }
    }

    private void checkLevelOne(String path, String text)
            throws SAXException {

        // Customer IDs are registered in document order. A document that references a customer
        // appearing later in the file fails its KeyRef check.
        checkCustomerIdUnique(path, text);
        checkWorkDocumentKeys(path, text);
        checkPaymentKeys(path, text);
        checkTaxRegistration(path, text);
        checkInvoiceKeys(path, text);

        // taxamount is needed for the taxexemption reason but it's only found in the inner
        // elements, so this method is ran for every tag to keep track of these two fields.
        checkWorkDocLine(path);
        checkStockMovementLine(path);

        // The line resets run after the key checks, so those checks still see the values of the
        // line that is closing.
        checkPaymentLine(path);
    }


    private static void doNothing() throws SAXException {
    }

    private void checkWorkDocLine(String path) throws SAXException {
        // Work document tax values are also checked and cleared when DocumentTotals/TaxPayable
        // closes, not only at each Line.
        if ((path.endsWith("WorkDocument/DocumentTotals/TaxPayable/"))
                || path.endsWith("WorkDocument/Line/")) {

            if (AuditFileVersions.R04.version.equals(this.fileVersion)) {
                checkLineTaxAmount(path);
                checkLineTaxPercentage(path);
                checkLineTaxReason(path);
            }

            // The reset runs for every file version, so one line's values never carry into the
            // next.
            resetWorkDocLine();
        }
    }

    private void checkStockMovementLine(String path) throws SAXException {
        if (path.endsWith("StockMovement/Line/")) {
            resetStockLine();
        }
    }

    private void checkPaymentLine(String path) throws SAXException {
        if (path.endsWith("Payment/Line/")) {

            if (AuditFileVersions.R04.version.equals(this.fileVersion)) {
                checkLineTaxAmount(path);
                checkLineTaxPercentage(path);
                checkLineTaxReason(path);
            }

            resetPaymentLine();
        }
    }

    private void checkTaxRegistration(String path, String text)
            throws ValidationException {

        // This matches any element named TaxRegistrationNumber at any depth. It is skipped when
        // validateRegNumber is false.
        if (path.endsWith("TaxRegistrationNumber/") && this.validateRegNumber
                && !taxRegistrationNumber.equals(text)) {

            Object[] args = {
                    String.valueOf(taxRegistrationNumber), text
            };

            throw new ValidationException(Messages.TAX_REGISTRATION_MISMATCH
                    .format(args));
        }
    }

    private void checkCustomerIdUnique(String path, String text)
            throws ConstraintViolationException {
        // checks if every customer id is unique
        if (path.endsWith("Customer/CustomerID/")) {

            // The maps are used as sets: values are always null, so membership is tested with
            // containsKey.
            if (customerIds.containsKey(text)) {

                throw new ConstraintViolationException(
                        "Unique Constraint 'CustomerIDConstraint' Violated: '"
                                + text + "'");
            } else {

                customerIds.put(text, null);
            }
        }
    }

    private void checkWorkDocumentKeys(String path,
            String text) throws ConstraintViolationException {
        // checks if every work document number is unique and also if the customer
        // id exists
        if (path.endsWith("WorkingDocuments/WorkDocument/DocumentNumber/")) {

            if (workDocNumbers.containsKey(text)) {

                throw new ConstraintViolationException(
                        "Unique Constraint 'WorkDocumentDocumentNumberConstraint' Violated: '"
                                + text + "'");
            } else {

                workDocNumbers.put(text, null);
            }

        } else if (path.endsWith("WorkingDocuments/WorkDocument/CustomerID/")) {

            if (!customerIds.containsKey(text)) {

                throw new ConstraintViolationException(
                        "KeyRef Constraint 'WorkDocumentDocumentCustomerIDConstraint' Violated: '"
                                + text + "'");
            }
        }
    }

    private void checkPaymentKeys(String path, String text) throws ConstraintViolationException,
            ValidationException {
        // checks if every payment reference is unique and if the customer exists
        if (path.endsWith("Payment/PaymentRefNo/")) {

            if (paymentRefs.containsKey(text)) {
                throw new ConstraintViolationException(
                        "Unique Constraint 'PaymentPaymentRefNoConstraint' Violated: '"
                                + text + "'");
            } else {
                paymentRefs.put(text, null);
            }

        } else if (path.endsWith("Payment/CustomerID/")) {

            if (!customerIds.containsKey(text)) {
                throw new ConstraintViolationException(
                        "KeyRef Constraint 'PaymentPaymentRefNoCustomerIDConstraint' Violated: '"
                                + text + "'");
            }

        } else if (path.endsWith("Payment/Line/")) {

            if (AuditFileVersions.R04.version.equals(this.fileVersion)) {

                // This passes only when TaxType is non-blank and PaymentType is "RC", or when
                // PaymentType is "RG". For example, "RC" with a blank TaxType fails, while "RG"
                // passes either way.
                if (paymentTaxType == null || paymentTaxType.trim().isEmpty() ||
                        !paymentType.equals(PaymentTypeCode.RC.name())) {

                    if (!paymentType.equals(PaymentTypeCode.RG.name())) {
                        throw new ValidationException("Assertion evaluation (' if ((ns:Tax/ns:TaxType and ns:PaymentType eq \'RC\') or (ns:PaymentType eq \'RG\')) then true() else false ()') for element 'ns:Payment' on schema type '#AnonType_PaymentPaymentsSourceDocuments' did not succeed.");
                    }
                }
            }
        }
    }

    private void checkInvoiceKeys(String path, String text) throws SAXException {
        // checks if every invoice number is unique and if the customer exists
        if (path.endsWith("Invoice/InvoiceNo/")) {

            if (this.invoiceNumbers.containsKey(text)) {
                throw new ConstraintViolationException(
                        "Unique Constraint 'InvoiceNoConstraint' Violated: '"
                                + text + "'");
            } else {
                // This is set only for a number not seen before, so a mismatch message names the
                // invoice being totalled.
                this.lastInvoiceNo = text;
                this.invoiceNumbers.put(text, null);
            }

        } else if (path.endsWith("Invoice/CustomerID/")) {
            if (!this.customerIds.containsKey(text)) {
                throw new ConstraintViolationException(
                        "KeyRef Constraint 'InvoiceCustomerIDConstraint' Violated: '"
                                + text + "'");
            }

        } else if (path.endsWith("Invoice/Line/")) {

            if (AuditFileVersions.R04.version.equals(this.fileVersion)) {
                checkLineTaxAmount(path);
                checkLineTaxPercentage(path);
                checkLineTaxReason(path);
            }

            // Like the payment line reset, and unlike the others, this one also clears
            // paymentTaxType.
            resetInvoiceLine();
        }
    }

    private void collectValues(String path, String text) {
        if (this.validationLevel >= 1)
            collectHeaderValues(path, text);
        
        if (this.validationLevel >= 2)
            collectDates(path, text);
        else
            // Dates are not read below level 2, so none counts as on or after the cutover.
            this.invoicesBeforeCutover = true;

        if (this.validationLevel >= 3)
            collectInvoiceAmounts(path, text);
    }

    /**
     * For type "NC", debits add and credits subtract; for any other type it is the reverse. For
     * example, a non-NC invoice with credits 100.00 and 20.00 and a debit of 5.00 computes 115.00.
     * debitSum and creditSum add every line unsigned. Empty or non-numeric text throws
     * NumberFormatException out of the parse.
     */
    private void collectInvoiceAmounts(String path, String text) {
        // guarda o tipo do documento atual
        if (path.endsWith("Invoice/InvoiceType/")) {

            this.invoiceType = text;

        // guarda os valores dos creditos
        } else if (path.endsWith("Invoice/Line/CreditAmount/")) {

            this.creditSum = this.creditSum.add(new BigDecimal(text));

            if ("NC".equals(this.invoiceType)) {

                // netTotalComputed = netTotalComputed - lineAmount;
                this.netTotalComputed = this.netTotalComputed
                        .subtract(new BigDecimal(text));
            } else {

                // netTotalComputed = netTotalComputed + lineAmount;
                this.netTotalComputed = this.netTotalComputed.add(new BigDecimal(text));
            }

            // guarda os valores dos debitos
        } else if (path.endsWith("Invoice/Line/DebitAmount/")) {

            this.debitSum = this.debitSum.add(new BigDecimal(text));

            if ("NC".equals(this.invoiceType)) {

                // netTotalComputed = netTotalComputed + lineAmount;
                this.netTotalComputed = this.netTotalComputed.add(new BigDecimal(text));
            } else {
                // netTotalComputed = netTotalComputed - lineAmount;
                this.netTotalComputed = this.netTotalComputed
                        .subtract(new BigDecimal(text));
            }
        } else if (path.endsWith("Invoice/DocumentTotals/NetTotal/")) {
            // guarda o valor total
            this.netTotal = new BigDecimal(text);
        }
    }

    private void collectDates(String path, String text) {
        // reads the header dates; unparseable dates are ignored
        if (path.endsWith("Header/StartDate/")) {
            try {
                this.startDate = new SafDate(text);

            } catch (DateParseException e) {
                // Ignore parse exception
            }

        } else if (path.endsWith("Header/EndDate/")) {
            try {
                this.endDate = new SafDate(text);
            } catch (DateParseException e) {
                // Ignore parse exception
            }
        } else if (path.endsWith("Invoice/InvoiceDate/")) {
            SafDate date = null;
            try {
                date = new SafDate(text);
            } catch (DateParseException e) {
                // ignore
            }
        } else if (path.endsWith("Payment/TransactionDate/")) {

            SafDate date = null;
            try {
                date = new SafDate(text);
            } catch (DateParseException e) {
                // ignore
            }
        }
    }

    /**
     * Long.valueOf and new BigDecimal throw NumberFormatException on blank or non-numeric text,
     * which ends the parse. The "Line/..." suffixes match lines of every document kind.
     */
    private void collectHeaderValues(String path, String text) {
        if (path.endsWith("SalesInvoices/NumberOfEntries/")) {
            // guarda o numero de entries
            this.numberOfEntries = Long.valueOf(text);

        } else if (path.endsWith("SalesInvoices/TotalCredit/")) {
            // guarda o credito
            this.totalCredit = new BigDecimal(text);

        } else if (path.endsWith("SalesInvoices/TotalDebit/")) {
            // guarda o debito
            this.totalDebit = new BigDecimal(text);

        } else if (path.endsWith("Line/Tax/TaxPercentage/")) {
            
            this.lineTaxPercentage = new BigDecimal(text);
            
        } else if (path.endsWith("Line/Tax/TaxAmount/")) {
            
            this.lineTaxAmount = new BigDecimal(text);
            
        } else if (path.endsWith("Payment/PaymentType/")) {
            
            this.paymentType = text;
            
        } else if (path.endsWith("Payment/Line/Tax/TaxType/")) {
            
            this.paymentTaxType = text;
            
        } else if (path.endsWith("Invoice/Line/Tax/TaxAmount/")) {
            
            this.lineTaxAmount = new BigDecimal(text);
            
        } else if (path.endsWith("AuditFile/Header/AuditFileVersion/")) {
            
            this.fileVersion = text;
            
        } else if (path.endsWith("Line/TaxExemptionReason/")) {
            
            this.taxExemptionReason = text;
            
        } else if (path.endsWith("Line/TaxExemptionCode/")) {
            
            this.taxExemptionCode = text;
        }
    }

    /**
     * Throws when exactly one of two things holds: the amount is zero, or an exemption reason is
     * present. For example, 0.00 without a reason fails and 23.00 with a reason fails, while 0.00
     * with a reason and 23.00 without one pass. compareTo treats 0 and 0.00 alike. A line without
     * TaxAmount is not checked.
     */
    private void checkLineTaxAmount(String path) throws SAXException {
        if (this.lineTaxAmount != null && 
            (this.lineTaxAmount.compareTo(BigDecimal.ZERO) == 0 ||
            this.taxExemptionReason != null) &&
            (this.lineTaxAmount.compareTo(BigDecimal.ZERO) != 0 || 
            this.taxExemptionReason == null)
                ) {
            throw new ValidationException(ErrorMessages.format(new FieldError("TaxAmount", path)));
        }
    }

    /**
     * Same rule as checkLineTaxAmount, applied to the tax percentage.
     */
    private void checkLineTaxPercentage(String path) throws SAXException {
        if (this.lineTaxPercentage != null && 
                (this.lineTaxPercentage.compareTo(BigDecimal.ZERO) == 0 ||
                this.taxExemptionReason != null) &&
                (this.lineTaxPercentage.compareTo(BigDecimal.ZERO) != 0 || 
                this.taxExemptionReason == null)
                    ) {
                throw new ValidationException(ErrorMessages.format(new FieldError("TaxPercentage", path)));
            }
    }

    /**
     * Exemption code and reason must be both non-blank or both blank, where blank means null or
     * whitespace only.
     */
    private void checkLineTaxReason(String path) throws SAXException {
        if ((this.taxExemptionReason != null && !this.taxExemptionReason.trim().isEmpty() &&
            (this.taxExemptionCode == null || this.taxExemptionCode.trim().isEmpty())) || 
            (this.taxExemptionCode != null && !this.taxExemptionCode.trim().isEmpty() && 
            (this.taxExemptionReason == null || this.taxExemptionReason.trim().isEmpty()))
                ) {
            
            throw new ValidationException(ErrorMessages.format(new FieldError("TaxReason", path)));
        }
    }

    /**
     * Validates the given file, closing it afterwards.
     */
    public final void validateFile(final File toValidate)
            throws SAXException, IOException {

        // fileSize is set before parsing so progress readers see the total from the start. The
        // reader is closed on success and on failure. Stats are logged only after a parse that did
        // not throw.
        try {
            // retrieves the supplied file size
            this.fileSize = toValidate.length();
            FileInputStream stream = new FileInputStream(toValidate);
            reader = new ByteCountingReader(stream);
            parseStream(reader);

            printStats();

        } finally {
            // makes sure resources are released before return and exceptions propagated
            if (reader != null)
                reader.close();
        }
    }

    private void parseStream(InputStream stream)
            throws SAXException, IOException {

        try {
            // begin is paired with end in the finally block, so the audit context closes even when
            // validation throws.
            this.logger.begin("SaftFileValidator");
            this.logger.info("Start validating SAFT file");

            parser.parse(stream, this);

            this.logger.info("Finished validating SAFT file");

        } finally {
            // terminate the audit context
            this.logger.end();
        }
    }

    /**
     * Reads the first 100 bytes in a single read call. A file shorter than that, or a short read,
     * is rejected. Returns the prolog's version value, or an empty string if none is found in
     * those bytes.
     */
    public final String validateXmlVersion(final File toValidate)
            throws IOException, SAXException {

        logger.begin("SaftFileValidator - validateXMLVersion");
        
        String xmlVersionFile = "";
        StopWatch watch = new StopWatch();
        watch.start();
        
        FileInputStream stream = null;
        try {
            // carrega os primeiros bytes do ficheiro para validar a versao
            stream = new FileInputStream(toValidate);
            byte[] b = new byte[READ_BUFFER_SIZE];

            int bytesRead;

            if ((bytesRead = stream.read(b)) != READ_BUFFER_SIZE) {
                logger.warn("Problemas a ler. Apenas leu " + bytesRead + "bytes");
                throw new SAXException("Erro na leitura do ficheiro.");
            }

            // converte buffer para texto
            String firstLine = new String(b);

            // For example, <?xml version="1.0" encoding="UTF-8"?> gives group 1 "1.0". Whitespace
            // around "=" and inside the quotes is allowed.
            Pattern pattern = Pattern.compile("version\\s*=\\s*[\"']\\s*([0-9]*.[0-9]*)\\s*[\"']");
            Matcher matcher = pattern.matcher(firstLine);

            if (matcher.find()) {
                xmlVersionFile = matcher.group(1);

                if (!XML_VERSION.contains(xmlVersionFile)) {
                    logger.warn("Versão de XML inválida no ficheiro: " + xmlVersionFile);
                    throw new SAXException("A versão XML " + xmlVersionFile + " não é aceite, por favor use o standard 1.0.");
                }
            }
        
            watch.stop();
            logger.info("XML Version Validation Time (in milliseconds): " + watch.getElapsed());
        } finally {
            // The file and the audit context are closed also when the version is refused.
            if (stream != null)
                stream.close();
            logger.end();
        }

        return xmlVersionFile;
    }

    private void printStats() {
        this.logger.info("Stats:");
        this.logger.info("\tTotal customers: " + customerIds.size());
        this.logger.info("\tTotal invoices: " + invoiceNumbers.size());
        this.logger.info("\tTotal invoices: " + workDocNumbers.size());
        this.logger.info("\tTotal invoices: " + paymentRefs.size());
    }

    /**
     * The Stack iterates from bottom to top, so the path is root-first with a trailing slash. The
     * slash keeps suffix checks exact: "Invoice/" cannot match "InvoiceNo/".
     */
    private String currentPath() {

        StringBuilder total = new StringBuilder();

        for (Iterator it = elementStack.iterator(); it.hasNext(); ) {
            total.append((String) it.next() + "/");
        }

        return total.toString();
    }

    private void resetWorkDocLine() {
        this.lineTaxAmount = null;
        this.lineTaxPercentage = null;
        this.taxExemptionCode = null;
        this.taxExemptionReason = null;
    }

    private void resetPaymentLine() {
        this.lineTaxAmount = null;
        this.lineTaxPercentage = null;
        this.paymentTaxType = null;
        this.taxExemptionCode = null;
        this.taxExemptionReason = null;
    }

    private void resetStockLine() {
        this.lineTaxAmount = null;
        this.lineTaxPercentage = null;
        this.taxExemptionCode = null;
        this.taxExemptionReason = null;
    }

    private void resetInvoiceLine() {
        
        this.lineTaxAmount = null;
        this.lineTaxPercentage = null;
        this.paymentTaxType = null;
        this.taxExemptionCode = null;
        this.taxExemptionReason = null;
    }

    /**
     * Counts distinct invoice numbers. It is filled only at validation level 1 or above.
     */
    public final long getInvoiceCount() {
        return this.invoiceNumbers.size();
    }

    /**
     * Returns the number of distinct payment references seen.
     */
    private long getPaymentCount() {
        return this.paymentRefs.size();
    }

    public final BigDecimal getTotalCredit() {
        // Rounded the same way as in the totals comparison.
        return this.totalCredit.setScale(2, BigDecimal.ROUND_HALF_DOWN);
    }

    public final BigDecimal getTotalDebit() {
        return this.totalDebit.setScale(2, BigDecimal.ROUND_HALF_DOWN);
    }

    public final void setListener(SaftFilter listener) {

        this.listener = listener;
    }
}
