/*
 * Runs SaftFilter for version R04 over saft-good.xml into a buffer and checks the summarized XML:
 * the declaration, the namespace and the listed elements are kept, while others such as
 * CompanyName, ProductCode and AddressDetail are dropped. Without scanCustomers both customers
 * stay; after it, only the customer the invoices refer to is written. Scanning with an R03 filter
 * throws FormatException naming 1.03_01.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

/**
 * The summarized file that SaftFilter writes.
 */
public class SaftFilterTest {
    /**
     * The path is relative to the working directory, so the tests run from the project root.
     */
    private static final File GOOD = new File("src/test/resources/saft-good.xml");

    @Test
    public void filterWritesTheListedElementsOnly() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SaftFilter(AuditFileVersions.R04).filter(GOOD, out);
        // Decoding as UTF-8, the declared encoding, keeps non-ASCII text such as "º" comparable.
        String text = out.toString("UTF-8");
        assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        assertTrue(text, text.contains("<AuditFile xmlns=\"urn:OECD:StandardAuditFile-Tax:PT_1.04_01\">"));
        assertTrue(text, text.contains("<FiscalYear>2024</FiscalYear>"));
        assertTrue(text, text.contains("<TaxExemptionReason>Artigo 9.º do CIVA</TaxExemptionReason>"));
        assertFalse(text, text.contains("CompanyName"));
        assertFalse(text, text.contains("ProductCode"));
        assertFalse(text, text.contains("AddressDetail"));
        assertTrue(text, text.contains("<CustomerID>C2</CustomerID>"));
    }

    @Test
    public void afterScanOnlyReferencedCustomersStay() throws Exception {
        SaftFilter filter = new SaftFilter(AuditFileVersions.R04);
        filter.scanCustomers(GOOD);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        filter.filter(GOOD, out);
        String text = out.toString("UTF-8");
        // C1's tax ID follows its ID after a single line break, so element order and line breaks
        // are kept.
        assertTrue(text, text.contains("<CustomerID>C1</CustomerID>\n<CustomerTaxID>123456789"));
        assertFalse(text, text.contains("C2"));
        assertFalse(text, text.contains("999999990"));
    }

    @Test
    public void scanRejectsAFileOfTheOtherVersion() throws Exception {
        try {
            new SaftFilter(AuditFileVersions.R03).scanCustomers(GOOD);
            fail();
        } catch (FormatException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("1.03_01"));
        }
    }
}
