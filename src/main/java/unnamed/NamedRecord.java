package unnamed;

public final class NamedRecord extends BaseRecord {
	/**
	 * Constructor.
	 * 
	 * @param objectValue
	 *            First value
	 * @param objectRecord
	 *            Second value
	 */
	private NamedRecord(String objectValue, String objectRecord) {
		// Both values go to BaseRecord unchanged.
		super(objectValue, objectRecord);
	}
}
