/*
 * Parses helper-records.xml with JDOM, builds a RecordSpec from the record element at a given
 * position, and checks its code, version, group field and describe text. The cases show that a
 * disabled group field is still returned by getGroupField while hasGroupField is false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class RecordSpecTest {

    private static RecordSpec spec(int index) throws Exception {
        Element root = new SAXBuilder().build(
                RecordSpecTest.class.getResourceAsStream("/helper-records.xml")).getRootElement();
        // getChildren returns a raw list, so the element is cast; the index picks a record in file
        // order: 0 with a group field, 1 without one, 2 with a disabled one.
        return new RecordSpec((Element) ((List) root.getChildren("record")).get(index), "response");
    }

    @Test
    public void readsRecordWithGroupField() throws Exception {
        RecordSpec spec = spec(0);
        assertEquals("FT", spec.getCode());
        assertEquals("2", spec.getVersion());
        assertTrue(spec.hasGroupField());
        assertEquals("linhas", spec.getGroupField().name);
        assertEquals(12, spec.getGroupField().length);
        assertEquals("Fatura, Collection [linhas]", spec.describe());
    }

    @Test
    public void recordWithoutOrWithDisabledGroupFieldHasNone() throws Exception {
        RecordSpec without = spec(1);
        assertFalse(without.hasGroupField());
        assertNull(without.getGroupField());
        assertEquals("Nota de credito", without.describe());

        RecordSpec disabled = spec(2);
        assertFalse(disabled.hasGroupField());
        assertNotNull(disabled.getGroupField());
        // describe still names the disabled field's collection, so it depends on the field being
        // present, not on hasGroupField.
        assertEquals("Nota de debito, Collection [linhas]", disabled.describe());
    }
}
