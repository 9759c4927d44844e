/*
 * Differs from BrochureItem only in its key: id 7 gives "publication-7" instead of "brochure-7".
 */
package app.document;

import org.json.JSONObject;

/**
 * A publication as its offline JSON describes it.
 */
public class PublicationItem extends BrochureItem {

    public PublicationItem(JSONObject json) {
        super(json);
    }

    @Override
    public String getKey() {
        return "publication-" + getId();
    }
}
