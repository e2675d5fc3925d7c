package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Holds the settings of the program and creates its validators and uploaders.
 */
public final class Core {
    private static final Core INSTANCE = new Core();

    /** The program's settings. */
    public Map settings = new HashMap();

    private Core() {
    }

    /**
     * The one instance.
     */
    public static Core getInstance() {
        return INSTANCE;
    }

    /**
     * Puts all the given settings into the program's settings.
     */
    public static void applySettings(Map newSettings) {
        INSTANCE.settings.putAll(newSettings);
    }

    /**
     * Creates a validator whose parser checks the file against the schema of the given version.
     *
     * @param settings "ano", "mes", "validationLevel" and "emitente"
     * @param versionValue The SAF-T version, see {@link AuditFileVersions#value}
     * @param checkTaxRegistration Whether TaxRegistrationNumber must be the "emitente"
     */
    public SaftFileValidator createValidator(Map settings, String versionValue,
            boolean checkTaxRegistration) {
        SAXParser parser;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // The xmlns attributes are reported so that the summarized file keeps its namespace.
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(Core.class.getResource("/saft_" + versionValue + ".xsd")));
            parser = factory.newSAXParser();
        } catch (SAXException | ParserConfigurationException e) {
            throw new IllegalStateException("Não foi possível criar o validador.", e);
        }
        return new SaftFileValidator(parser, AuditLogger.getInstance(), settings,
                checkTaxRegistration);
    }

    /**
     * Creates a new uploader.
     */
    public SaftUploader createUploader() {
        return new SaftUploader();
    }
}
