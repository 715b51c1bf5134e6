/*
 * Waits off the main thread for a request that has already been started. A 200 response has its
 * model turned into an EmailMessageContent. Any other status shows a toast with the error text and
 * logs the code and message, and exceptions are printed. The result is then handed to the callback
 * on the main thread, and it is null in every case except a 200.
 */
package com.renrilor.south.florida.mobile.campuslife.email.view;

import android.os.AsyncTask;
import android.util.Log;

import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Updatable;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessageContent;
import com.renrilor.south.florida.mobile.campuslife.email.store.ResponseUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.concurrent.Future;

import org.json.JSONObject;

public class EmailContentTask
    extends AsyncTask<Void, Void, EmailMessageContent> {

    private Future<Response> pendingRequest;
    private Updatable<EmailMessageContent> callback;

    public EmailContentTask(Future<Response> request, Updatable<EmailMessageContent> callback) {
        pendingRequest = request;
        this.callback = callback;
    }

    protected EmailMessageContent fetchContent(Void... params) {
        // With no request there is nothing to wait for, and the callback still receives null.
        if (pendingRequest == null) {
            return null;
        }
        try {
            // Blocks the background thread until the request completes or fails.
            Response response = pendingRequest.get();
            if (response.getStatusCode() == 200) {
                // The model is parsed again from its string form into a new JSONObject.
                return new EmailMessageContent(new JSONObject(response.getModel().toString()));
            }
            String errorMsg = ResponseUtils.errorMessageOf(response);
            ResponseUtils.showToast(errorMsg);
            Log.w("DubLabs", "EmailMessageContentTask, web service error, code:" + response.getStatusCode() + ", msg:" + errorMsg);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    protected void deliverResult(EmailMessageContent result) {
        // With no callback the result is simply dropped.
        if (callback != null) {
            callback.setData(result);
        }
    }

    @Override
    protected EmailMessageContent doInBackground(Void[] voids) {
        return fetchContent(voids);
    }

    @Override
    protected void onPostExecute(EmailMessageContent result) {
        deliverResult(result);
    }
}
