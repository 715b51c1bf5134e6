package com.renrilor.south.florida.mobile.campuslife.email.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAttachment;
import com.renrilor.south.florida.mobile.campuslife.email.ui.media.EmailAudioPlayerActivity;
import com.renrilor.south.florida.mobile.campuslife.email.ui.media.EmailHtmlViewerActivity;
import com.renrilor.south.florida.mobile.campuslife.email.ui.media.EmailMediaPlayerActivity;
import com.renrilor.south.florida.mobile.campuslife.email.ui.media.EmailPhotoViewerActivity;
import com.renrilor.south.florida.mobile.campuslife.email.ui.media.EmailTextViewerActivity;
import com.renrilor.south.florida.mobile.campuslife.email.ui.media.EmailZipViewerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Convenience methods related to Email Attachments.
 */
public class AttachmentUtils {
  /**
   * At most one attachment request is tracked; a newer request cancels the pending one.
   */
  private static volatile Future<Response> attachmentFuture;
  private static final Object futureLock = new Object();

  /**
   * Gets the icon resource for an email attachment based its mime type.
   * @param e - an email attachment
   * @return the id of the icon resource.
   */
  public static int getIconForAttachment(EmailAttachment e) {
    return getIconIdForMimeType(getMimeType(e));
  }

  /**
   * Creates an intent for the specified content type
   * @param ctx - the context
   * @param emailAttachment - the attachment to create the intent for.
   * @param url - the url location of the attachment
   * @param contentType - the type of activity we want.
   * @return the intent associated to open the given file type, or null if the type is not supported
   */
  public static Intent createViewerIntent(Context ctx, EmailAttachment emailAttachment, String url, String contentType) {
    Intent i = null;
    // Matching is by substring and order matters: a type holding both "image" and "zip" opens the
    // image viewer.
    if (contentType.contains("image")) {
      //Create an image viewer
      i = new Intent(ctx, EmailPhotoViewerActivity.class);
    } else if (contentType.contains("audio")) {
      //Create an audio playback
      i = new Intent(ctx, EmailAudioPlayerActivity.class);
    } else if (contentType.contains("video")) {
      //Create an video playback
      i = new Intent(ctx, EmailMediaPlayerActivity.class);
    } else if (contentType.contains("zip")) {
      //Create a zip viewer
      i = new Intent(ctx, EmailZipViewerActivity.class);
    } else if (contentType.contains("plain")) {
      //Create a text viewer
      i = new Intent(ctx, EmailTextViewerActivity.class);
    }else if (contentType.contains("html")) {
      //Create an html viewer
      i = new Intent(ctx, EmailHtmlViewerActivity.class);
    }

    // Unsupported types return null with no extras, so callers must check before starting an
    // activity.
    if (i != null) {
      i.putExtra("url", url);
      i.putExtra("name", emailAttachment.getName());
      i.putExtra("mimetype", contentType);
    }
    return i;
  }

  /**
   * Writes the attachment to the cache directory and returns a file Uri for it
   *
   * @param prefix - the prefix of the temporary file name
   * @param a      - the attachment to write
   * @return a file Uri of the written attachment
   */
  public static Uri getCacheFileUri(String prefix, EmailAttachment a) {
    File f = writeAttachmentFile(prefix, Main.getAppContext().getCacheDir(), a);
    return f == null ? null : Uri.fromFile(f);
  }

  /**
   * Writes the decoded attachment content to a temporary file in the directory
   *
   * @param prefix - the prefix of the temporary file name
   * @param cacheDir - the directory to write into
   * @param a        - The attachment to write
   * @return the file that was written, or null if there was no content or the file could not be created.
   */
  private static File writeAttachmentFile(String prefix, File cacheDir, EmailAttachment a) {
    File f = null;
    String enc = a.getContent();
    if (enc != null) {
      try {
        // Each call creates a new uniquely named file; nothing here deletes it, so files
        // accumulate in the directory until it is cleared.
        f = File.createTempFile(prefix, null, cacheDir);
        FileOutputStream os = new FileOutputStream(f);
        try {
          // Content is expected to be Base64; a decode failure is caught below and the empty temp
          // file is still returned.
          byte[] decoded = Base64.decode(enc, Base64.DEFAULT);
          os.write(decoded);
        } finally {
          os.close();
        }
      } catch (Exception e) {
        // On failure f may already point at a created file, so a non-null result does not prove
        // the write succeeded.
        e.printStackTrace();
      }
    }
    return f;
  }

  /**
   * Returns a list of the attachments retrieved by the pending network future
   *
   * @return a list of EmailAttachment items.
   */
  public static List<EmailAttachment> getAttachments() {
    return loadAttachments();
  }


  /**
   * Sets the future to be dealt with, cancelling a pending one
   *
   * @param future
   */
  public static void setFuture(Future<Response> future) {
    // Interrupts the running request so a stale attachment list cannot replace the one for the
    // newly selected message.
    synchronized (futureLock) {
      if (attachmentFuture != null && !attachmentFuture.isDone()) {
        attachmentFuture.cancel(true);
      }
      attachmentFuture = future;
    }
  }

  /**
   * Determines if the type is one that this version is able to view.
   *
   * @param type -  the mime type of the attachment
   * @return true if this version can open the mimetype that was passed in.
   */
  public static boolean isViewableMimeType(String type) {
    // Unlike createViewerIntent, zip types are not reported as viewable here.
    if (type == null) return false;
    if (type.contains("audio")) {
      return true;
    } else if (type.contains("image")) {
      return true;
    } else if (type.contains("video")) {
      return true;
    } else if (type.contains("plain")) {
      return true;
    }else if(type.contains("html")){
      return true;
    }
    return false;
  }

  /**
   * Returns the icon's id for the mime type
   * @param mimeType - the mime type to try and get an icon for
   * @return a drawable resource id.
   */
  public static int getIconIdForMimeType(String mimeType) {
    if (mimeType != null) {
      //Setup the icon image resources.
      String type = mimeType.toLowerCase();
      // First match wins, so "pdf" is checked before broader words; for example a type containing
      // both "word" and "sheet" gets the Excel icon.
      if (type.contains("pdf")) {
        return R.drawable.ic_attachment_pdf;
      } else if (type.contains("excel") || type.contains("sheet")) {
        return R.drawable.ic_attachment_excel;
      } else if (type.contains("word")) {
        return R.drawable.ic_attachment_word;
      } else if (type.contains("calender") || type.contains("ical")) {
        return R.drawable.ic_attachment_calendar;
      } else if (type.contains("ppt") || type.contains("presentation")) {
        return R.drawable.ic_attachment_pp;
      } else if (type.contains("image")) {
        return R.drawable.ic_attachment_image;
      } else if (type.contains("audio")) {
        return R.drawable.ic_attachment_sound;
      } else if (type.contains("video")) {
        return R.drawable.ic_attachment_video;
      } else if (type.contains("zip") || type.contains("rar")) {
        return R.drawable.ic_attachment_zip;
      } else {
        Log.i("CampusApp", "EmailAttachmentsUtils, IconId not found for MimeType " + mimeType);
      }
    }
    return R.drawable.ic_attachment_generic;
  }


  /**
   * Writes the attachment to the external cache directory and returns a Uri for it
   * @param prefix - the prefix of the temporary file name
   * @param a - the attachment to convert to a content uri
   * @return a content Uri on API 24 and above, otherwise a file Uri
   */
  public static Uri getExternalFileUri(String prefix, EmailAttachment a) {
    // If the write fails f is null and null is returned.
    File f = writeAttachmentFile(prefix,Main.getAppContext().getExternalCacheDir(), a);
    if (f == null) return null;
    // From API 24 (N) file Uris may not be shared with other apps, so a FileProvider content Uri
    // is used; the authority must match the manifest provider.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      String authority = Main.getAppContext().getPackageName() + ".fileprovider";
      return FileProvider.getUriForFile(Main.getAppContext(), authority, f);
    } else {
      return Uri.fromFile(f);
    }
  }


  /**
   * Returns the mime type for the EmailAttachment if it has one or tries to determine the
   * mime type by the name.
   *
   * @return a string of the mime type, "text/plain" if none was found
   */
  public static String getMimeType(EmailAttachment a) {
    MimeTypeMap map = MimeTypeMap.getSingleton();
    String type = a.getType();

    //For octet-stream or unknown types, use the type based on the file name.
    if (type == null || type.contains("octet-stream") || !map.hasMimeType(type)) {
      String name = a.getName();
      if (!CommonUtils.isBlank(name)) {
        // The file is built only to get a path string for extension lookup; for example
        // "Report.PDF" gives extension "PDF", lowercased to "pdf", then "application/pdf".
        File createdFile = new File(Main.getAppContext().getCacheDir(),name);
        String extension = MimeTypeMap.getFileExtensionFromUrl(createdFile.toString());
        if (extension != null) {
          type = map.getMimeTypeFromExtension(extension.toLowerCase());
          if (type == null) {
            Log.i("CampusApp", "EmailAttachmentsUtils, MimeType not found for file " + name);
          }
        } else {
          type = null;
        }
      } else {
        type = null;
      }
    }

    // Every unresolved type ends up as "text/plain", so getIconForAttachment never gets null.
    if (type == null) type = "text/plain";
    return type;
  }

  /**
   * Parses the attachments from the pending network future
   *
   * @return a list of Attachments that were retrieved by the network.
   */

  private static synchronized List<EmailAttachment> loadAttachments() {
    Future<Response> future = attachmentFuture;
    if (future == null) return null;
    List<EmailAttachment> attachments = null;
    try {
      //Get the attachments
      Response r = future.get();
      // Only 200 is treated as success here, unlike the message and account requests.
      if (r.getStatusCode() == 200) {
        JSONObject attach = new JSONObject(r.getModel().toString());
        JSONArray vals = attach.optJSONArray("items");
        if (vals != null) {
          int len = vals.length();
          // An empty or missing "items" array yields null rather than an empty list.
          if (len > 0) {
            attachments = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
              JSONObject json = vals.optJSONObject(i);
              if (json != null) {
                EmailAttachment a = new EmailAttachment(json);
                attachments.add(a);
              }
            }
          }
        }
      } else {
        String error = ResponseUtils.errorMessageOf(r);
        ResponseUtils.showToast(error); //Show an error to the user
        Log.w("CampusApp", "EmailAttachmentsUtils handleFutureResponse, web service error, code:" + r.getStatusCode() + ", msg:" + error);
        attachments = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The future is consumed once; a second getAttachments call returns null until a new future
      // is set.
      synchronized (futureLock) {
        if (attachmentFuture == future) attachmentFuture = null;
      }
    }
    return attachments;
  }

}
