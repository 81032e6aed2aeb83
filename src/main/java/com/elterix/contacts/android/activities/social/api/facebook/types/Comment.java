package com.elterix.contacts.android.activities.social.api.facebook.types;

/**
 * A Graph API comment, held in the comment lists of StatusMessage and Video.
 */
public class Comment extends FacebookType {

}
