/*
 * Checks SequenceGenerator against in-memory H2 databases through an anonymous subclass that names
 * FATURA_SEQ. nextSequenceValue advances the sequence and returns the new value;
 * currentSequenceValue returns the last value handed out without advancing it. The two URLs cover
 * a sequence in a named schema that is also the connection's schema, and one in the default
 * schema.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SequenceGeneratorTest {

    /** The sequence lives in schema MEM, which is also the connection's schema. */
    private static final String URL = "jdbc:h2:mem:helperseq;MODE=Oracle;"
            + "INIT=CREATE SCHEMA IF NOT EXISTS MEM\\;"
            + "CREATE SEQUENCE IF NOT EXISTS MEM.FATURA_SEQ START WITH 100\\;SET SCHEMA MEM";

    private final SequenceGenerator generator = new SequenceGenerator() {
        @Override
        public String sequenceName() {
            return "FATURA_SEQ";
        }
    };

    @Test
    public void givesNextAndCurrentValues() throws Exception {
        DbConnection connection = new DbConnection("org.h2.Driver", URL, "", "sa");
        // START WITH 100 makes the first value 100 and the next 101, and the current value stays
        // 101.
        assertEquals(100, generator.nextSequenceValue(connection));
        assertEquals(101, generator.nextSequenceValue(connection));
        assertEquals(101, generator.currentSequenceValue(connection));
    }

    @Test
    public void worksWithAPlainUrlAndTheDefaultSchema() throws Exception {
        DbConnection connection = new DbConnection("org.h2.Driver",
                "jdbc:h2:mem:plainseq;INIT=CREATE SEQUENCE IF NOT EXISTS FATURA_SEQ", "", "sa");
        // Without START WITH the sequence starts at 1, which is also the current value after one
        // call.
        assertEquals(1, generator.nextSequenceValue(connection));
        assertEquals(1, generator.currentSequenceValue(connection));
    }
}
