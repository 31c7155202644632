package com.sonyericsson.fmradio.station;

/**
 * Represents a radio station. A radio station is identified by the program
 * service name.
 */
public final class RadioStation {

    private final String mProgramServiceName;

    /**
     * Creates a {@link RadioStation} with an empty program service name.
     */
    public RadioStation() {
        // Delegates with null, which the other constructor turns into an empty name.
        this(null);
    }

    /**
     * Creates an instance of {@link RadioStation} with the specified program
     * service name.
     *
     * @param programServiceName The program service name of the station, can be
     *            <code>null</code>.
     */
    public RadioStation(String programServiceName) {
        // Mapping null to "" keeps the field non-null, so equals and hashCode never throw.
        if (programServiceName == null) {
            this.mProgramServiceName = "";
        } else {
            this.mProgramServiceName = programServiceName;
        }
    }

    /**
     * Returns the program service name of the {@link RadioStation}.
     *
     * @return The program service name, never <code>null</code>, could be an
     *         empty string.
     */
    public String getProgramServiceName() {
        return mProgramServiceName;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RadioStation:\"");
        builder.append(mProgramServiceName);
        builder.append("\"");
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof RadioStation)) {
            return false;
        }

        RadioStation other = (RadioStation)obj;
        // Only the name decides equality. Every station without a program service name equals
        // every other such station.
        return other.getProgramServiceName().equals(mProgramServiceName);
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, matching equals.
        return mProgramServiceName.hashCode();
    }

}
