package com.elterix.contacts.android.activities.social.api.facebook.json;

import java.io.StringWriter;

/**
 * Provides the ability to write a complete JSON value into a string.
 */
public class JsonStringer extends JsonWriter {

    public JsonStringer() {
        super(new StringWriter());
    }

    /**
     * Returns the JSON value.
     *
     * @return the json string
     */
    @Override
    public String toString() {
        // Returns null unless the writer's mode is 'd'. Otherwise returns the full text written to
        // the buffer.
        return mode == 'd' ? writer.toString() : null;
    }

}
