package unnamed;

/**
 * The data of a report and its PDF template.
 */
public class ReportData {
    /** The report data. */
    public org.jdom.Document document;
    /** The PDF template. */
    public byte[] template;
}
