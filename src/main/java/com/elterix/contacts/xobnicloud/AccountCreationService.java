/*
 * Turns a cloud HTTP response into a WebResult for the shared AbstractWebServiceV3 code, and
 * separately resolves the login client host name twice so that a warning is logged when the two
 * lookups disagree.
 */
package com.elterix.contacts.xobnicloud;

import android.util.Log;

import com.elterix.contacts.android.util.AbstractWebServiceV3;
import com.elterix.contacts.android.util.AppInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;

public class AccountCreationService extends AbstractWebServiceV3 {

    @Override
    public WebResult processResult(HttpResponse result) throws Exception {
        WebResult webResult = null;
        System.out.println("((((" + ")))))" + result.getStatusLine().getStatusCode() + "^^^^^" + result.getStatusLine().getReasonPhrase());
        // Only an exact 200 counts as success (code 0). Any other status, even another 2xx such as
        // 204, gives code 1, and both carry the reason phrase.
        if (result.getStatusLine().getStatusCode() == 200) {
            webResult = new WebResult(0, result.getStatusLine().getReasonPhrase());
        } else {
            webResult = new WebResult(1, result.getStatusLine().getReasonPhrase());
        }
        
        return webResult;

    }

    /**
    *
    * Pre-fetch the login client server host name to ip address mapping, and warn when two
    * consecutive lookups resolve to different addresses.
    * 
    */
   private void recordLoginClientIpAddress() {
       try {
           String loginClientName = "login.client." + AppInfo.getElterixDomain();
           // Two back-to-back lookups of the same name, so a DNS answer that changes between calls
           // shows up as differing addresses; an unresolvable name throws UnknownHostException,
           // which is logged below.
           InetAddress firstAddress = InetAddress.getByName(loginClientName);
           InetAddress secondAddress = InetAddress.getByName(loginClientName);

           if (!firstAddress.getHostAddress().equals(secondAddress.getHostAddress())) {
               Log.w("Elterix", "Pre-fetch  httpRequest lookup ip address are different " + firstAddress.getHostAddress() + " " + secondAddress.getHostAddress()); 
           }

       } catch (UnknownHostException e) {
           Log.e("Elterix", "HostName to IP request failed " + e.toString());
       }
   }
}
