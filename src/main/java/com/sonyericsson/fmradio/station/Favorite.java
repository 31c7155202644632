package com.sonyericsson.fmradio.station;

/**
 * Represents a favorite radio station. A favorite radio station is identified
 * by the name.
 */
public final class Favorite {

    private final int mColor;

    private final String mName;

    /**
     * Creates an instance of {@link Favorite} with the specified name.
     *
     * @param name The name of the station, never null
     * @param color The color of the station
     */
    public Favorite(String name, int color) {
        // No null check is done here, unlike RadioStation. equals and hashCode dereference mName,
        // so the name must not be null.
        this.mName = name;
        this.mColor = color;
    }

    /**
     * Returns the name of the {@link Favorite}.
     *
     * @return The name, never <code>null</code>, could be an empty string
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the color of the {@link Favorite}.
     *
     * @return The color.
     */
    public int getColor() {
        return mColor;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Favorite:\"");
        builder.append(mName);
        builder.append("\"");
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Favorite)) {
            return false;
        }

        Favorite other = (Favorite)obj;
        // Only the name decides equality; the color is ignored. Two favorites named "A" with
        // different colors are equal.
        return other.getName().equals(mName);
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, matching equals.
        return mName.hashCode();
    }

}
