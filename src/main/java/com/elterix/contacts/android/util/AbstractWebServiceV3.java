/*
 * Base for services that talk to the cloud. A subclass builds a request, calls configureRequest to
 * add the session header and a JSON content type, then sendRequest runs it through one static
 * HttpManager and hands the response to processResult. The response entity is consumed afterwards
 * whatever processResult does. A WebResult counts as successful only with code 0.
 */
package com.elterix.contacts.android.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import com.elterix.contacts.xobnicloud.ElterixCloud;

/**
 * Base of the V3 web services: configures a request for the cloud, sends it over the app's
 * HttpManager and hands the response to the subclass.
 */
public abstract class AbstractWebServiceV3 {

    /**
     * One manager shared by every subclass.
     */
    private static HttpManager sHttpManager = new HttpManager(true, HttpManager.sParams);

    public static class WebResult {
        private int code;
        private String message;

        public WebResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public boolean isSuccessful() {
            return code == 0;
        }
    }

    public abstract WebResult processResult(HttpResponse result) throws Exception;

    public void configureRequest(HttpRequestBase request) {
        ElterixCloud.addSession(request);
        request.setHeader("Content-Type", "application/json; charset=UTF-8");
    }

    public WebResult sendRequest(HttpRequestBase request, AbstractWebServiceV3 processor) throws Exception {
        HttpResponse response = sHttpManager.execute(request);
        if (response == null) {
            // A null response gives code 100, which isSuccessful treats as failure.
            return new WebResult(100, "");
        }
        try {
            return processor.processResult(response);
        } finally {
            // Consumed in finally, even when processResult throws, so the connection is released
            // for reuse.
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        }
    }
}
