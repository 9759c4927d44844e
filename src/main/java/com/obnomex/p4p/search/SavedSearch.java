/*
 * Reads one saved search from a JSON object with Gson's streaming reader and keeps it as a value
 * object. The constructor consumes the whole object, so the reader must sit at its BEGIN_OBJECT,
 * and the id's String hash is cached in idHash while reading. equals and hashCode both cover all
 * eight fields, and active is the only field with a setter.
 */
package com.obnomex.p4p.search;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.util.ObjectUtil;

import java.io.IOException;

public class SavedSearch {

    /**
     * Leaves the reader just past the end of the object it read.
     */
    public SavedSearch(JsonReader reader) throws IOException {
        readFields(reader);
    }
    protected String id;
    protected long idHash;
    protected String appId;
    protected String ssoId;
    protected String phrase;
    protected String cleanPhrase;
    protected boolean active;
    protected long created;

    public String getCleanPhrase() {
        return cleanPhrase;
    }
    public String getPhrase()
    {
        return phrase;
    }
    public String getId()
    {
        return id;
    }
    public long getIdHash()
    {
        return idHash;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
    /**
     * Requires the exact class, so a subclass instance never equals a SavedSearch. phrase,
     * cleanPhrase and id are compared with equals on this object, so they are expected to be
     * non-null here; appId and ssoId may be null on either side.
     */
    public boolean equals(Object o)
    {
        if(this==o) return true;
        if(o!=null)
        {
            Class<?> myClass=SavedSearch.class;
            Class<?> otherClass=o.getClass();
            if(myClass==otherClass)
            {
                SavedSearch other=(SavedSearch)o;
                return active==other.active
                    &&idHash==other.idHash
                    &&created==other.created
                    &&phrase.equals(other.phrase)
                    &&cleanPhrase.equals(other.cleanPhrase)
                    &&ObjectUtil.areEqual(appId, other.appId)
                    &&ObjectUtil.areEqual(ssoId, other.ssoId)
                    &&id.equals(other.id);
            }
        }
        return false;
    }
    /**
     * Keys may come in any order. A key that is missing keeps its field default, for example
     * active false and created 0.
     */
    public void readFields(JsonReader reader) throws IOException {
        reader.beginObject();
        while(reader.hasNext())
        {
            String name=reader.nextName();
            JsonToken type=reader.peek();
            // Saved before the branches because, after the field is set from a null, the null
            // token itself still has to be consumed by nextNull at the end of the loop.
            boolean isNull=type== JsonToken.NULL;
            if (name.equals("id")) {
                String idStr = isNull ? null : reader.nextString();
                id = idStr;
                // "id": null gives id null and idHash 0, and equals treats the same pair from
                // another object as a match.
                idHash=idStr==null ? 0 : idStr.hashCode();
            }
            else {
                if (name.equals("appId")) {
                    appId = isNull ? null : reader.nextString();
                }
                else if (name.equals("ssoId")) {
                    ssoId = isNull ? null : reader.nextString();
                }
                else if (name.equals("phrase")) {
                    phrase = isNull ? null : reader.nextString();
                }
                else if (name.equals("cleanPhrase")) {
                    cleanPhrase = isNull ? null : reader.nextString();
                }
                else if (name.equals("active")) {
                    // A JSON null for active counts as true, while a missing key leaves it false.
                    active = isNull ? true : reader.nextBoolean();
                }
                else if (name.equals("created")) {
                    // A JSON null for created gives 0, the same as a missing key.
                    created = isNull ? 0 : reader.nextLong();
                }
                else
                {
                    // skipValue consumes a null too, so nextNull below must not run for it
                    reader.skipValue();
                    isNull=false;
                }
            }
            if (isNull)
                reader.nextNull();
        }
        reader.endObject();
    }
    /**
     * Hashes the same fields that equals compares, so equal objects get equal hashes.
     */
    public int hashCode()
    {
        return ObjectUtil.hash(active,phrase,cleanPhrase,appId,ssoId,id,idHash,created);
    }
}
