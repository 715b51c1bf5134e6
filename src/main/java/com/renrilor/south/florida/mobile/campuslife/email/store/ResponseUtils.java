package com.renrilor.south.florida.mobile.campuslife.email.store;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience methods related to parsing responses.
 */
public class ResponseUtils {

  /**
   * Generates an error message for responses that contain errors
   *
   * @param response the response that possibly has an error
   * @return an error message to show to the user
   */
  public static String errorMessageOf(Response response) {
    //We check the model, so we can output as a nice error.
    if (response.getModel() != null) {
      try {
        JSONObject obj = new JSONObject(response.getModel().toString());

        // Each entry of an "errors" array becomes one line "code: message", with "n/a" for missing
        // fields; for example {"code":"401","message":"Denied"} gives "401: Denied\n".
        JSONArray errors = obj.optJSONArray("errors"); // See if we can find the errors key
        if (errors != null) {
          StringBuilder errorMessage = new StringBuilder();
          for (int i = 0; i < errors.length(); i++) {
            JSONObject error = errors.optJSONObject(i);
            if (error != null) {
              errorMessage.append(error.optString("code", "n/a"));
              errorMessage.append(": ");
              errorMessage.append(error.optString("message", "n/a"));
              errorMessage.append("\n");
            }
          }
          // An "errors" array with no objects yields an empty message.
          return errorMessage.toString();
        } else {
          return "Error: " + response.getStatusCode() + ": " + response.getModel().toString();
        }
      } catch (JSONException jse) {
        // A body that is not a JSON object returns the parser message instead of the raw body.
        String error = jse.getMessage();
        if (error == null) error = jse.getClass().getSimpleName();
        return error;
      }
    } else {
      return "Error: " + response.getStatusCode() + ": " + response.getRawBody();
    }
  }

  /**
   * Displays a toast on the main thread for the given message.
   *
   * @param s - a message for the user.
   */
  public static void showToast(final String s) {

    Runnable r = new Runnable() {
      @Override
      public void run() {
        Toast.makeText(Main.getAppContext(), s, Toast.LENGTH_LONG).show();
      }
    };

    // Toasts must be shown from the main thread; calls from worker threads are posted to its
    // looper.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      new Handler(Looper.getMainLooper()).post(r);
    } else {
      r.run();
    }
  }
}
