package com.elterix.contacts.android.activities.social.api.facebook;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * Marks a field that is filled from a Graph API JSON key. With no value the field name is the key;
 * otherwise the value is, as in {@code @Facebook("created_time")}.
 */
@Retention(RUNTIME)
@Target(FIELD)
public @interface Facebook {

    /**
     * The JSON key to read, or "" to use the field name.
     */
    String value() default "";

}
