/*
 * Uploads a caller-supplied string as a UTF-8 POST body to the contact upload path under the cloud
 * base URL, handing the request and this object to the base class's sendRequest; processResult
 * here maps a 200 status to code 0 and any other to 1.
 */
package com.elterix.contacts.xobnicloud;

import android.util.Log;

import com.elterix.contacts.android.util.AbstractWebServiceV3;
import com.elterix.contacts.android.util.AppInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class NativeAddressBookService extends AbstractWebServiceV3 {

    String ADDRESSBOOK_API_PATH = "/v3/contact/upload";

    public WebResult postAddressBook(String data) {
        WebResult result = null;

        try {
            String contactsUrl = AppInfo.getElterixCloudBaseUrl() + ADDRESSBOOK_API_PATH;
            HttpPost request = new HttpPost(contactsUrl);
            configureRequest(request);
            StringEntity se = new StringEntity(data, "UTF-8");
            request.setEntity(se);

            result = sendRequest(request, this);

        } catch (Exception e) {
            Log.e("Elterix", e.toString());
            // Any exception while building or sending the request yields code 100 with an empty
            // message, which is distinct from the 0 and 1 that processResult produces.
            result = new WebResult(100, "");
        }

        return result;
    }

    @Override
    public WebResult processResult(HttpResponse result) throws Exception {
        WebResult webResult = null;

        if (result.getStatusLine().getStatusCode() == 200) {
            webResult = new WebResult(0, result.getStatusLine().getReasonPhrase());
        } else {
            webResult = new WebResult(1, result.getStatusLine().getReasonPhrase());
        }
        return webResult;

    }

}
