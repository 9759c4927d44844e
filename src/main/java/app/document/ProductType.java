/*
 * Names the brochure viewer's two document kinds, each with its bridge number and the folder that
 * DocumentHelper.getDownloadDirectory stores its downloads in.
 */
package app.document;

/**
 * The two kinds of documents of the brochure viewer, with the numbers the web page's bridge and
 * the offline viewer's launch extras use for them.
 */
public enum ProductType {
    WISProductTypeBrochure(0, "brochures"),
    WISProductTypePublication(1, "publications");

    private final int value;
    private final String folder;

    ProductType(int value, String folder) {
        this.value = value;
        this.folder = folder;
    }

    public int getValue() {
        return value;
    }

    /** The name of the folder that holds the downloads of this kind. */
    public String getFolder() {
        return folder;
    }

    /** Unknown numbers give the brochure type. */
    public static ProductType fromValue(int value) {
        // Any value other than 1, such as 0, 2 or -1, maps to the brochure type, so a bad number
        // never throws.
        return value == WISProductTypePublication.value ? WISProductTypePublication : WISProductTypeBrochure;
    }
}
