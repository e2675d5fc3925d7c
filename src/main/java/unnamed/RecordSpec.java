package unnamed;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Message record specification.
 */
public final class RecordSpec extends BaseSpec {
	public String code;
	public String version;
	private String implementationClass;
	public GroupField groupField;
	private int totalLength;
	private boolean strictLengthValidation = true;

	/**
	 * Constructor.
	 * 
	 * @param xmlRecordSpec
	 *            Xml spec
	 * @param stringType
	 *            Record type
	 * 
	 * @throws DataConversionException
	 *             Attribute conversion error
	 */
	public RecordSpec(Element xmlRecordSpec, String stringType)
			throws DataConversionException {
		super(xmlRecordSpec, stringType);

		this.code = xmlRecordSpec.getAttributeValue("code");
		this.version = xmlRecordSpec.getAttributeValue("version");
		if (xmlRecordSpec.getChild("group-field") != null) {
			this.groupField = new GroupField(xmlRecordSpec
					.getChild("group-field"));
		}

		// Computed once, after groupField is set. Moving this above the group-field step would
		// drop the group length. For example, a base of 40 plus a group of 12 gives 52. Later
		// changes to groupField do not update it.
		this.totalLength = computeLength();

		// A missing attribute keeps the default of true. Any value other than exactly "true", such
		// as "TRUE", turns strict checking off.
		if (xmlRecordSpec.getAttributeValue("strictLengthValidation") != null) {
			this.strictLengthValidation = (xmlRecordSpec
					.getAttributeValue("strictLengthValidation"))
					.equals("true");
		}

		String stringImplementationClass = xmlRecordSpec
				.getAttributeValue("extends");
		// The "extends" attribute takes precedence. Without it, a "request" element gets
		// HostRequestImpl and every other element gets HostResponseImpl.
		if (stringImplementationClass != null) {
			this.implementationClass = stringImplementationClass;
		} else {
			if (xmlRecordSpec.getName().equals("request")) {
				this.implementationClass = "HostRequestImpl";
			} else {
				this.implementationClass = "HostResponseImpl";
			}
		}
	}

	/**
	 * Compute length.
	 * 
	 * @return Length
	 */
	private int computeLength() {
		int intLength = getLength();
		if (this.groupField != null) {
			intLength += this.groupField.length;
		}
		return intLength;
	}

	/**
	 * Getter for code.
	 * 
	 * @return Code
	 */
	public final String getCode() {
		return this.code;
	}

	/**
	 * Getter for version.
	 * 
	 * @return Version
	 */
	public final String getVersion() {
		return this.version;
	}

	/**
	 * Retrieves total length.
	 * 
	 * @return Total length
	 */
	private int getTotalLength() {
		return this.totalLength;
	}

	/**
	 * Checks if has group field specification.
	 * 
	 * @return true if has
	 */
	public final boolean hasGroupField() {
		// A group field that is present but disabled counts as absent here, while getGroupField
		// still returns it.
		if (this.groupField == null) {
			return false;
		}
		return this.groupField.enabled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String describe() {
		StringBuffer strDescription = new StringBuffer(super.describe());

		if (this.groupField != null) {
			// The separator is added only when the base description is not empty.
			if (!strDescription.toString().equals("")) {
				strDescription.append(", ");
			}
			strDescription.append("Collection ").append(
					CollectionFormatter.format(this.groupField.name));
		}

		return strDescription.toString();
	}

	/**
	 * Getter for group field definition.
	 * 
	 * @return Group field
	 */
	public final GroupField getGroupField() {
		return this.groupField;
	}

	/**
	 * Retrieves if strict length validation.
	 * 
	 * @return true if true
	 */
	private boolean isStrictLengthValidation() {
		return this.strictLengthValidation;
	}

	/**
	 * Retrieves implementation class name.
	 * 
	 * @return Implementation class name
	 */
	private String getImplementationClass() {
		return this.implementationClass;
	}
}
