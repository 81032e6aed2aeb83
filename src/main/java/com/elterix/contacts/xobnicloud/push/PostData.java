/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.elterix.contacts.xobnicloud.push;

public class PostData 
{
}
