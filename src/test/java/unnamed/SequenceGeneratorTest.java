package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SequenceGeneratorTest {

    /**
     * The label is built from the URL's third ':' piece, "mem", so the sequence lives in schema
     * MEM, which is also the connection's schema.
     */
    private static final String URL = "jdbc:h2:mem:helperseq;MODE=Oracle;"
            + "INIT=CREATE SCHEMA IF NOT EXISTS MEM\\;"
            + "CREATE SEQUENCE IF NOT EXISTS MEM.FATURA_SEQ START WITH 100\\;SET SCHEMA MEM";

    @Test
    public void givesNextAndCurrentValues() throws Exception {
        DbConnection connection = new DbConnection("org.h2.Driver", URL, "", "sa");
        SequenceGenerator generator = new SequenceGenerator() {
            @Override
            public String sequenceName() {
                return "FATURA_SEQ";
            }
        };
        assertEquals(100, generator.nextSequenceValue(connection));
        assertEquals(101, generator.nextSequenceValue(connection));
        assertEquals(101, generator.currentSequenceValue(connection));
    }
}
