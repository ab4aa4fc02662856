// Stand-in for Google Play Games services (not rebuilt): what a commit changes in a saved game's
// metadata.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    private final String mDescription;

    private SnapshotMetadataChange(String description) {
        mDescription = description;
    }

    public static final class Builder {
        private String mDescription;

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        /**
         * Keeps only the description, which commitAndClose never applies, unlike the library,
         * where a commit applies it.
         */
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(mDescription);
        }
    }
}
