/*
 * Wraps a document's JSON object and reads its fields on every call, so later changes to the
 * object show through the getters.
 */
package app.document;

import org.json.JSONObject;

/**
 * A brochure as its offline JSON describes it: id, title, the URL of its viewer page and its files.
 */
public class BrochureItem {

    protected final JSONObject json;

    public BrochureItem(JSONObject json) {
        this.json = json;
    }

    public int getId() {
        // optInt gives 0 when "id" is missing or not a number.
        return json.optInt("id");
    }

    /** The key under which the brochure center reports it loaded. */
    public String getKey() {
        return "brochure-" + getId();
    }

    public String getUrl() {
        // The null fallback makes a missing "url" return null instead of an empty string.
        return json.optString("url", null);
    }

    public JSONObject getJson() {
        return json;
    }
}
