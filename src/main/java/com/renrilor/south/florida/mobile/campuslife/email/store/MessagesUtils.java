package com.renrilor.south.florida.mobile.campuslife.email.store;

import android.util.Log;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Payload;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAddress;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience methods related to Emails.
 */
public class MessagesUtils {
  private static List<EmailMessage> messages;
  private static Future<Response> messagesFuture;
  /**
   * Time the current future was accepted; isRecentFetch compares against it.
   */
  private static long fetchTime;

  /**
   * Zero means "unset"; getSinceTime then substitutes a default window.
   */
  private static AtomicLong sinceTime = new AtomicLong(0);

  public static long getSinceTime() {
    if (sinceTime.get() == 0) {
      //Default to the last 30 days.
      sinceTime.set(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
    }
    return sinceTime.get();
  }


  /**
   * Attempts to find a message in the cache
   *
   * @param messageId - the message's id to search for
   * @return an EmailMessage if there's a message with the correct id, otherwise null
   */
  public static EmailMessage findMessageById(String messageId) {
    if (messageId == null) return null;
    EmailMessage find = null;
    // getMessages may block on a pending network future and consume it.
    List<EmailMessage> msgs = getMessages();
    if (msgs != null) {
      for (EmailMessage msg : msgs) {
        if (messageId.equals(msg.getMessageId())) {
          find = msg;
          break;
        }
      }
    }
    return find;
  }


  /**
   * Parses the list of message from the response or returns null otherwise
   *
   * @param response - the response to parse for a list of message
   * @return a list of messages
   */
  public static List<EmailMessage> parseMessages(Response response) {
    if (response == null) return null;
    List<EmailMessage> list = null;
    Payload payload = response.getModel();
    if (payload != null) {
      try {
        list = parseMessagesJson(payload.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return list;
  }

  /**
   * Filters the list based on the search query passed in.
   *
   * @param msgs - the messages to filter
   * @param query - the query to filter by
   * @return a new list of messages filtered by the search query.
   */
  public static List<EmailMessage> filterMessages(List<EmailMessage> msgs, String query) {
    if (msgs == null) return new ArrayList<>();
    // A blank query returns the same list instance, not a copy.
    if (CommonUtils.isBlank(query)) return msgs;

    List<EmailMessage> newMsgs = new ArrayList<>();
    // The query is quoted so regex characters match literally, and the pattern is case-insensitive
    // with ".*" on both sides, so it is a substring search.
    Pattern searchPattern = Pattern.compile("(?i).*" + Pattern.quote(query.toLowerCase()) + ".*");
    for (EmailMessage msg : msgs) {
      String recipients = joinRecipients(msg.getTo());
      // getFrom is assumed non-null; a message without a sender would throw here.
      if (matchesPattern(searchPattern, msg.getSubject()) || matchesPattern   (searchPattern, msg.getFrom().toString()) || matchesPattern(searchPattern, msg.getBodyPreview()) || matchesPattern(searchPattern, recipients)){
        newMsgs.add(msg);
      }
    }
    return newMsgs;
  }


  /**
   * Sets the read flag for the list of supplied messages to the value that was passed in.
   *
   * @param msgs - the messages to set the read flag on
   * @param read - the read value we want on the message
   * @return  a list message that were updated with the passed in read value.
   */
  public static List<EmailMessage> setReadFlag(List<EmailMessage> msgs, boolean read) {
    if (msgs == null) return null;
    // Without a cached list nothing is updated, not even the passed messages, and null is
    // returned.
    List<EmailMessage> cache = getMessages();
    if (cache == null) return null;
    for (EmailMessage msg : msgs) {
      msg.setRead(read);

      //Find the corresponding message in cache and set it as read.
      for (EmailMessage cacheMsg : cache) {
        // Cached copies are matched by equals, so EmailMessage equality decides which cached
        // message is updated.
        if (msg.equals(cacheMsg)) {
          cacheMsg.setRead(read);
          break;
        }
      }
    }
    // Writing back also clears the memory cache and posts a count update event.
    saveMessages(cache);

    return msgs;
  }

  /**
   * loads messages from a JSONArray, skipping deleted ones
   *
   * @param array - a jsonArray to load
   * @return a list of emailMessages
   */
  private static List<EmailMessage> parseMessageArray(JSONArray array) {

    if (array == null) return null;
    List<EmailMessage> messages = null;
    int len = array.length();
    // An empty array yields null, not an empty list.
    if (len > 0) {
      messages = new ArrayList<>(len);
      for (int i = 0; i < len; i++) {
        JSONObject json = array.optJSONObject(i);
        if (json != null) {
          EmailMessage msg = new EmailMessage(json);
          // Messages flagged deleted by the server are dropped, so they never reach the cache.
          if (!msg.isDeleted()) {
            messages.add(msg);
          }
        }
      }
    }
    return messages;
  }

  /**
   * Filters the cache to return only messages matching the input flag
   *
   * @param readFlag - a boolean flag to return messages that are read
   * @return the list of messages that were marked with the readFlag
   */
  public static List<EmailMessage> getMessagesByFlag(boolean readFlag) {
    List<EmailMessage> flaggedMessages = new ArrayList<>();
    List<EmailMessage> msgs = getMessages();
    if (msgs != null) {
      for (EmailMessage msg : msgs) {
        if (msg.isRead() == readFlag) flaggedMessages.add(msg);
      }
    }
    return flaggedMessages;
  }

  /**
   * Saves the bytes to the preferences and posts to the counter that it needs to be updated.
   *
   * @param cacheKey - the preference key
   * @param bytes    - the bytes that we are saving
   */
  private static void saveCache(String cacheKey, byte[] bytes) {
    PrefsStore.saveBytes(cacheKey, bytes);
    // Every cache write notifies the email counter, so unread badges refresh after any save.
    EventBus.getDefault().post(new NotificationCounter.CountUpdateEvent(Analytics.MODULE_EMAIL));
  }

  /**
   * The time we will want to query from.  If messages were found, the query will be with the time
   * of when the last email's time was seen.
   *
   * @param messages - the new messages that we found and are weighing in on the query time we will use
   */
  public static void updateSinceTime(List<EmailMessage> messages) {
    if (messages == null) return;
    if (messages.isEmpty()) return;
    EmailMessage msg = findLatestMessage(messages);
    if (msg != null) {
      // Later requests start from the newest updated time seen; an older batch can move this
      // backwards because it is set unconditionally.
      sinceTime.set(msg.getUpdated());
    }
  }

  /**
   * Sets the future to handle, overriding the current one if it's done.
   *
   * @param future - the network future that has the potential to have messages.
   */
  public static synchronized void setFuture(Future<Response> future) {
    //Short circuit out of this.
    if (!EmailEnabledUtils.isEnabled()) return;
    // A pending future is never replaced; the new one is dropped and fetchTime keeps its earlier
    // value.
    if (messagesFuture == null || messagesFuture.isDone()) {
      fetchTime = System.currentTimeMillis();
      messagesFuture = future;
    }
  }

  /**
   * Returns true if the input matches the pattern that was passed in.
   * @param searchPattern the pattern we want to match
   * @param input - the text to match
   * @return true if the input is not blank and matches the pattern
   */
  private static boolean matchesPattern(Pattern searchPattern, String input) {
    if (CommonUtils.isBlank(input)) return false;

    // quoteReplacement adds backslashes before '\' and '$' in the input, so such characters change
    // what the pattern sees.
    input = Matcher.quoteReplacement(input).toLowerCase();
    Matcher m = searchPattern.matcher(input);
    return m.matches();
  }

  /**
   * Loads the messages from JSON.
   * @param json - json that we will load
   * @return a list of EmailMessages
   * @throws JSONException represents a json exception
   */
  private static List<EmailMessage> parseMessagesJson(String json) throws JSONException {
    JSONObject allMsgs = new JSONObject(json);
    JSONArray msgs = allMsgs.optJSONArray("items");
    return parseMessageArray(msgs);
  }

  /**
   * Generates a JSONArray of the list of messages that were passed in.
   * @param msgs - the messages to convert
   * @return a JSONArray of the messages, empty if there are none
   */
  public static JSONArray toJsonArray(List<EmailMessage> msgs) {
    if (msgs == null || msgs.isEmpty()) return new JSONArray();
    JSONArray json = new JSONArray();
    for (EmailMessage msg : msgs) {
      json.put(msg.getJson());
    }
    return json;
  }



  /**
   * @param msgs - the list of messages to traverse and return email message with last updated time.
   * @return the Email message with the last updated time.
   */
  public static EmailMessage findLatestMessage(List<EmailMessage> msgs) {
    if (msgs == null) return null;
    if (msgs.isEmpty()) return null;

    EmailMessage lastMsg = null;
    for (EmailMessage msg : msgs) {
      // Strictly greater keeps the first message among equal updated times.
      if (lastMsg == null || msg.getUpdated() > lastMsg.getUpdated()) {
        lastMsg = msg;
      }
    }
    return lastMsg;
  }


  /**
   * Sets the message's time to it's starting value and clears the list of messages.
   */
  public static void resetSinceTime() {
    sinceTime.set(0);
    // Also clears the stored list so the next fetch starts from the default window with an empty
    // cache.
    saveMessages(null);
  }

  public static boolean isRecentFetch() {
    // True within 30 seconds of the last accepted future; with fetchTime 0 it is false.
    return System.currentTimeMillis() - fetchTime < TimeUnit.SECONDS.toMillis(30);
  }

  /**
   * Marks the messages as deleted and marks their cached copies as read and deleted.
   * @param messages - lists the messages that will be marked.
   */
  public static void markMessagesRead(List<EmailMessage> messages) {
    if (messages == null) return;
    List<EmailMessage> cacheEmails = getMessages();
    if (cacheEmails == null) return;

    for (EmailMessage read : messages) {
      // The passed messages are flagged deleted, while their cached copies are flagged both read
      // and deleted.
      read.setDeleted(true);

      for (EmailMessage cache : cacheEmails) {
        if (read.equals(cache)) {
          cache.setRead(true);
          cache.setDeleted(true);
          break;
        }
      }
    }
    saveMessages(cacheEmails);
  }

  /**
   * Returns a String of the list of recipients.
   * @param recipients to convert to a semicolon delimited string
   * @return the email addresses appended to a String
   */
  private static String joinRecipients(List<EmailAddress> recipients) {
    if (recipients != null && !recipients.isEmpty()) {
      StringBuilder builder = new StringBuilder();
      for (EmailAddress address : recipients){
        builder.append(address.toString());
        builder.append(";");
      }
      return builder.toString();
    }
    return "";
  }


  /**
   * Gets the current unread count for the email messages.
   * @return an int of the unread count for the messages
   */
  public static synchronized int getUnreadCount() {
    //Get the unread messages, by ignoring muted ones
    return MuteManager.filterMuted(getMessagesByFlag(false)).size();
  }

  /**
   * Either loads the list of messages from the network future, the memory cache, or the preferences
   *
   * @return a list of messages that were retrieved by either the network or the cache
   */
  public static synchronized List<EmailMessage> getMessages() {

    // A completed network result replaces the whole cached list rather than merging with it.
    List<EmailMessage> list = handleMessagesFuture();

    if (list != null) {
      // saveMessages nulls the memory cache, so the next call deserializes from preferences again.
      saveMessages(list);
    } else {
      //Check memory cache
      if (messages != null) {
        list = messages;
      } else {
        //Check preferences
        byte[] messageBytes = PrefsStore.loadBytes(CommonUtil.appendConfigName("com.dublabs.email.messages"));
        if (messageBytes != null) {
          // Serialized form must stay compatible with Util.deserialize; an unreadable blob here
          // fails the cast or the deserialization.
          list = (List<EmailMessage>) Util.deserialize(messageBytes);
          messages = list;
        }
      }
    }

    return list;
  }

  private static synchronized List<EmailMessage> handleMessagesFuture() {
    if (messagesFuture == null) return null;
    List<EmailMessage> list = null;
    try {
      Response response = messagesFuture.get();
      int statusCode = response.getStatusCode();
      // 206 is accepted as success alongside 200, so partial results are still cached.
      if (statusCode == 200 || statusCode == 206) {
        list = parseMessages(response);
      } else {
        String error = ResponseUtils.errorMessageOf(response);
        ResponseUtils.showToast(error); //Show an error to the user
        Log.w("CampusApp", "EmailMessagesUtils handleResponseFuture, web service error, code:" + response.getStatusCode() + ", msg:" + error);
        list = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Consumed once regardless of outcome; on failure the caches are used instead.
      messagesFuture = null;
    }
    return list;
  }

  /**
   * Saves the messages in the preferences and clears the memory cache
   *
   * @param msgs - the messages to save
   */
  private static void saveMessages(List<EmailMessage> msgs) {
    // Saving null stores the serialized null and leaves no list in memory.
    messages = null;
    saveCache(CommonUtil.appendConfigName("com.dublabs.email.messages"), Util.serialize(msgs));
  }
}
