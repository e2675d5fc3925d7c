/*
 * Tests VelocityTemplate against one engine shared by every test: initEngine finds the folder
 * holding helper-template.vm on the test classpath and passes it to initVelocityEngine with "file"
 * before any test runs, and shutdownEngine runs once after all of them. The retry test shuts that
 * shared engine down and initializes it again, so it leaves a working engine for whichever tests
 * run after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.velocity.exception.VelocityException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class VelocityTemplateTest {

    @BeforeClass
    public static void initEngine() throws Exception {
        // File(URI) accepts only a file: URI, so helper-template.vm must sit in a classpath
        // directory, not inside a jar.
        File dir = new File(VelocityTemplateTest.class.getResource("/helper-template.vm").toURI())
                .getParentFile();
        VelocityTemplate.initVelocityEngine(dir, "file");
    }

    @AfterClass
    public static void shutdownEngine() {
        VelocityTemplate.shutdownEngine();
    }

    @Test
    public void initCanBeRetriedAfterItFails() throws Exception {
        VelocityTemplate.shutdownEngine();
        // A velocimacro library that cannot be found makes the init fail with a VelocityException
        // whose message names the file. The finally block resets the setting whether or not the
        // assertions pass, so the second init at the end of the test does not fail the same way.
        VelocityTemplate.setVelocimacroLibrary("nao-existe.vm");
        try {
            initEngine();
            fail();
        } catch (VelocityException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nao-existe.vm"));
        } finally {
            VelocityTemplate.setVelocimacroLibrary("");
        }
        initEngine();
        // Rendering after the retried init shows that the failed attempt did not leave the engine
        // unusable.
        assertEquals("123", new VelocityTemplate("#foreach($i in [1..3])$i#end", false).render());
    }

    @Test
    public void rendersTemplateFileWithContextValues() throws Exception {
        VelocityTemplate template = new VelocityTemplate("helper-template.vm");
        template.addToContext("nome", "Ana");
        template.addToContext("total", 3);
        assertEquals("Ola Ana, total \"3\" (util, xmlout)", template.render());
    }

    @Test
    public void evaluatesTemplateGivenAsText() throws Exception {
        // With false, the string itself is the template source, so the loop renders 1, 2 and 3
        // with nothing between them.
        VelocityTemplate template = new VelocityTemplate("#foreach($i in [1..3])$i#end", false);
        assertEquals("123", template.render());
    }

    @Test
    public void restoresContextSavedInSession() throws Exception {
        VelocityTemplate saved = new VelocityTemplate("", false);
        saved.addToContext("nome", "Ana");
        Session session = new Session();
        saved.saveContext(session);

        VelocityTemplate other = new VelocityTemplate("[$nome]", false);
        // Before restoreContext, $nome has no value and renders as nothing, not as the literal
        // text "$nome".
        assertEquals("[]", other.render());
        other.restoreContext(session);
        assertEquals("[Ana]", other.render());
    }

    @Test
    public void referenceWithoutValueRendersEmpty() throws Exception {
        assertEquals("[]", new VelocityTemplate("[$semValor]", false).render());
    }
}
