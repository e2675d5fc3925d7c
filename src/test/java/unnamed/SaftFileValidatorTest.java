/*
 * Checks the SAF-T validator that Core.createValidator builds, against variants of saft-good.xml.
 * Each rule test replaces one fragment of the good file, writes the result to a temporary file,
 * and expects validateFile to throw a SAXException whose message contains the expected text, most
 * of it built with Messages and ErrorMessages. Unless told otherwise the validator is for version
 * 1.04_01, year 2024 and month 03, at validation level 3. goodFile and printedBy are
 * package-visible because MainFrameTest uses them too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The validation rules, through the validator as the program creates it.
 */
public class SaftFileValidatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String goodFile() throws IOException {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        return new String(Files.readAllBytes(Paths.get("src/test/resources/saft-good.xml")),
                StandardCharsets.UTF_8);
    }

    /** What the action prints on standard output while it runs. */
    static String printedBy(Callable<?> action) throws Exception {
        // printedBy swaps in an autoflushing stream over a buffer and restores the old System.out
        // in finally even when the action throws; System.out is global, so output from any thread
        // during the call is captured, and it is decoded with the platform charset.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.call();
        } finally {
            System.setOut(console);
        }
        return printed.toString();
    }

    private File write(String content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private SaftFileValidator validator(String version, String level, boolean checkNif) {
        // emitente is set only when checkNif is true, and the same flag goes to createValidator,
        // so the NIF check always has a number to compare with.
        Map settings = new HashMap();
        settings.put("ano", "2024");
        settings.put("mes", "03");
        settings.put("validationLevel", level);
        if (checkNif) {
            settings.put("emitente", "500000000");
        }
        return Core.getInstance().createValidator(settings, version, checkNif);
    }

    /** Validates the good file changed by replacing from with to, expecting the message. */
    private void assertFails(String from, String to, boolean checkNif, String message)
            throws Exception {
        String content = goodFile();
        // Checking that the fragment exists first makes the test fail here if the good file
        // changes, instead of replace doing nothing and the test reporting a puzzling result.
        assertTrue(from, content.contains(from));
        assertFails(content.replace(from, to), checkNif, message);
    }

    private void assertFails(String content, boolean checkNif, String message) throws Exception {
        try {
            // fail runs only if validation passes; its AssertionError is not a SAXException, so
            // the catch below does not swallow it.
            validator("1.04_01", "3", checkNif).validateFile(write(content));
            fail("validado: " + message);
        } catch (org.xml.sax.SAXException e) {
            // contains rather than equals, because the exception message may carry more than the
            // expected text.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void goodFilePassesWithItsCountAndTotals() throws Exception {
        SaftFileValidator validator = validator("1.04_01", "3", true);
        File file = write(goodFile());
        // validateXmlVersion returns the declared XML version; validateFile then fills the count
        // and totals that the getters read.
        assertEquals("1.0", validator.validateXmlVersion(file));
        validator.validateFile(file);
        assertEquals(2, validator.getInvoiceCount());
        // Totals are compared as strings, so the scale matters: 1234.5 would not match "1234.50".
        assertEquals("1234.50", validator.getTotalCredit().toString());
        assertEquals("0.00", validator.getTotalDebit().toString());
    }

    @Test
    public void keyRules() throws Exception {
        // The cases are a repeated invoice number, a repeated customer ID, and an invoice that
        // names customer X9, who is not in the customer list; including "<Line>" in the fragment
        // picks the CustomerID inside an invoice rather than the one in the customer list.
        assertFails("<InvoiceNo>FT A/2</InvoiceNo>", "<InvoiceNo>FT A/1</InvoiceNo>", true,
                "Unique Constraint 'InvoiceNoConstraint' Violated: 'FT A/1'");
        assertFails("<CustomerID>C2</CustomerID>", "<CustomerID>C1</CustomerID>", true,
                "Unique Constraint 'CustomerIDConstraint'");
        assertFails("<CustomerID>C1</CustomerID>\n<Line>", "<CustomerID>X9</CustomerID>\n<Line>",
                true, "KeyRef Constraint 'InvoiceCustomerIDConstraint' Violated: 'X9'");
    }

    @Test
    public void totalRules() throws Exception {
        // A line net of 234.51 breaks invoice FT A/2's own total; a declared TotalCredit of
        // 1234.00 differs from the computed 1234.50; a declared NumberOfEntries of 3 differs from
        // the 2 invoices, and those counts are passed as Long.
        assertFails("<NetTotal>234.50</NetTotal>", "<NetTotal>234.51</NetTotal>", true,
                Messages.INVOICE_TOTAL_MISMATCH.format(new Object[] {"FT A/2"}));
        assertFails("<TotalCredit>1234.50</TotalCredit>", "<TotalCredit>1234.00</TotalCredit>",
                true, Messages.TOTAL_CREDIT_MISMATCH.format(new Object[] {"1234.50", "1234.00"}));
        assertFails("<NumberOfEntries>2</NumberOfEntries>", "<NumberOfEntries>3</NumberOfEntries>",
                true, Messages.ENTRY_COUNT_MISMATCH.format(new Object[] {2L, 3L}));
    }

    @Test
    public void creditNoteLinesCountAgainstTheTotal() throws Exception {
        // Turns the invoice of customer C1 into a credit note NC whose line is a debit of 234.50,
        // and moves 234.50 from the declared credit total (1234.50 to 1000.00) to the declared
        // debit total, so the file stays consistent and passes.
        String content = goodFile().replace("<InvoiceType>FT</InvoiceType>\n<CustomerID>C1</CustomerID>\n<Line>\n<LineNumber>1</LineNumber>\n<CreditAmount>234.50</CreditAmount>",
                "<InvoiceType>NC</InvoiceType>\n<CustomerID>C1</CustomerID>\n<Line>\n<LineNumber>1</LineNumber>\n<DebitAmount>234.50</DebitAmount>")
                .replace("<TotalDebit>0.00</TotalDebit>\n<TotalCredit>1234.50", "<TotalDebit>234.50</TotalDebit>\n<TotalCredit>1000.00");
        SaftFileValidator validator = validator("1.04_01", "3", true);
        validator.validateFile(write(content));
        assertEquals("234.50", validator.getTotalDebit().toString());
    }

    @Test
    public void dateRules() throws Exception {
        // The new invoice date lies after the end of the file's period, and the message shows that
        // date beside the period's start and end.
        assertFails("<InvoiceDate>2024-03-20</InvoiceDate>", "<InvoiceDate>2025-01-02</InvoiceDate>",
                true, Messages.INVOICE_DATE_OUT_OF_PERIOD.format(
                        new Object[] {"2025-01-02", "2024-01-01", "2024-12-31"}));
        // replace changes every "-03-", moving all March dates to April, so no invoice falls in
        // the chosen month.
        assertFails("-03-", "-04-", true, Messages.MISSING_INVOICE_DATE.format(null));
        // Both the period start and an invoice date are moved back before Messages.MIN_DATE, which
        // the expected message quotes.
        assertFails(goodFile().replace("<StartDate>2024-01-01", "<StartDate>1999-01-01")
                .replace("<InvoiceDate>2024-03-20", "<InvoiceDate>1999-12-31"), true,
                Messages.INVOICE_DATE_BEFORE_MIN.format(new Object[] {Messages.MIN_DATE}));
    }

    @Test
    public void levelOneChecksNoDates() throws Exception {
        // The test passes as long as validateFile throws nothing; replacing every "2024-" moves
        // all dates into the year 2012.
        Map settings = new HashMap();
        settings.put("ano", "2012");
        settings.put("mes", "03");
        settings.put("validationLevel", "1");
        // A period before the cutover year, with every document dated in it.
        Core.getInstance().createValidator(settings, "1.04_01", false)
                .validateFile(write(goodFile().replace("2024-", "2012-")));
    }

    @Test
    public void taxRegistrationMustBeTheIssuersWhenChecked() throws Exception {
        String other = goodFile().replace("<TaxRegistrationNumber>500000000<",
                "<TaxRegistrationNumber>599999999<");
        // Without the NIF check another issuer number passes; with it, the message shows the
        // expected number and then the one found.
        validator("1.04_01", "3", false).validateFile(write(other));
        assertFails("<TaxRegistrationNumber>500000000<", "<TaxRegistrationNumber>599999999<",
                true, Messages.TAX_REGISTRATION_MISMATCH.format(
                        new Object[] {"500000000", "599999999"}));
    }

    @Test
    public void exemptionRulesOfVersion104() throws Exception {
        // The field names are the ones the validator reports: TaxPercentage when the exemption
        // reason is removed, TaxReason when the exemption code is removed, both with the line
        // path.
        assertFails("<TaxExemptionReason>Artigo 9.º do CIVA</TaxExemptionReason>", "", true,
                ErrorMessages.format(new FieldError("TaxPercentage",
                        "AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/")));
        assertFails("<TaxExemptionCode>M07</TaxExemptionCode>", "", true,
                ErrorMessages.format(new FieldError("TaxReason",
                        "AuditFile/SourceDocuments/SalesInvoices/Invoice/Line/")));
    }

    @Test
    public void fileOfTheOtherVersionIsAFormatError() throws Exception {
        try {
            // A 1.04_01 file given to a 1.03_01 validator throws FormatException naming AuditFile,
            // not a SAXException.
            validator("1.03_01", "3", true).validateFile(write(goodFile()));
            fail();
        } catch (FormatException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("AuditFile"));
        }
    }

    @Test
    public void schemaErrorsAndEmptyFilesFail() throws Exception {
        // A non-numeric NetTotal fails the schema, and the message quotes the bad value.
        assertFails("<NetTotal>1000.00<", "<NetTotal>mil<", true, "mil");
        // (?s) lets . match line breaks and the greedy .* runs to the last closing tag, so the
        // whole invoice block goes; the empty file then throws ValidationException with exactly
        // the EMPTY_FILE text.
        String empty = goodFile().replaceAll("(?s)<SalesInvoices>.*</SalesInvoices>", "");
        try {
            validator("1.04_01", "3", true).validateFile(write(empty));
            fail();
        } catch (ValidationException e) {
            assertEquals(Messages.EMPTY_FILE.format(null), e.getMessage());
        }
    }

    @Test
    public void shortFileIsRefusedAndLeftClosed() throws Exception {
        // The file is well-formed but too short, and validateXmlVersion refuses it with a fixed
        // reading-error message.
        File file = write("<?xml version=\"1.0\"?><a/>");
        try {
            validator("1.04_01", "3", true).validateXmlVersion(file);
            fail();
        } catch (org.xml.sax.SAXException e) {
            assertEquals("Erro na leitura do ficheiro.", e.getMessage());
        }
        // No handle on the file stays open.
        try (DirectoryStream<Path> handles = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path handle : handles) {
                assertFalse(file.getCanonicalPath().equals(handle.toFile().getCanonicalPath()));
            }
        }
        // The shared logger's lines no longer show the version check's context.
        String printed = printedBy(() -> {
            // The check sees the logger's line only if the logger writes to standard output.
            AuditLogger.getInstance().info("depois");
            return null;
        });
        assertFalse(printed, printed.contains("validateXMLVersion"));
    }

    @Test
    public void onlyXmlVersion10IsAccepted() throws Exception {
        try {
            validator("1.04_01", "3", true).validateXmlVersion(
                    write(goodFile().replace("version=\"1.0\"", "version=\"1.1\"")));
            fail();
        } catch (org.xml.sax.SAXException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("1.1"));
        }
    }
}
