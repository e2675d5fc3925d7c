package unnamed;

/**
 * The SAF-T (PT) versions that can be validated and sent.
 */
public enum AuditFileVersions {
    R04("1.04_01", "1.04_01", "SAF-T (PT) 1.04_01"),
    R03("1.03_01", "1.03_01", "SAF-T (PT) 1.03_01");

    /** The version as the user and the server name it. */
    public final String value;

    /** The text of Header/AuditFileVersion in a file of this version. */
    public final String version;

    /** Display name. */
    public final String versionName;

    AuditFileVersions(String value, String version, String versionName) {
        this.value = value;
        this.version = version;
        this.versionName = versionName;
    }

    /**
     * All versions, the newest first.
     */
    public static AuditFileVersions[] getAll() {
        return values();
    }

    /**
     * The version with the given value.
     *
     * @throws IllegalArgumentException for an unknown value
     */
    public static AuditFileVersions fromString(String value) {
        for (AuditFileVersions v : values()) {
            if (v.value.equals(value)) {
                return v;
            }
        }
        throw new IllegalArgumentException("Versão de SAF-T desconhecida: " + value);
    }

    /**
     * The version whose header text is given, or null when there is none.
     */
    public static AuditFileVersions parse(String headerText) {
        for (AuditFileVersions v : values()) {
            if (v.version.equals(headerText)) {
                return v;
            }
        }
        return null;
    }

    /**
     * The display name.
     */
    @Override
    public String toString() {
        return this.versionName;
    }
}
