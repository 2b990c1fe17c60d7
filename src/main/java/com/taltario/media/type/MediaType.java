package com.taltario.media.type;

public enum MediaType {
    VIDEO("Video"), PHOTO("Photo");

    private final String label;

    MediaType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** The camera's DCIM folder for this kind of file. */
    public String getFolderName() {
        return label;
    }

    @Override
    public String toString() {
        // Returns the display label instead of the constant name; name() still gives the constant.
        return label;
    }
}
