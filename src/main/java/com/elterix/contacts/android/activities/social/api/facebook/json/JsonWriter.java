package com.elterix.contacts.android.activities.social.api.facebook.json;

import java.io.Writer;

/**
 * Base of the JSON writers. Holds the destination and the writer's mode: 'i' (initial, nothing
 * written yet) or 'd' (done, a complete value has been written).
 */
public class JsonWriter {

    /**
     * The current mode; starts as 'i'.
     */
    protected char mode;

    /**
     * Where the JSON text goes.
     */
    protected Writer writer;

    public JsonWriter(Writer w) {
        this.mode = 'i';
        this.writer = w;
    }

}
