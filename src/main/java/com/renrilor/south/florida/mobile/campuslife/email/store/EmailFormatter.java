package com.renrilor.south.florida.mobile.campuslife.email.store;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAddress;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Convenience methods that turn message fields into display text.
 */
public class EmailFormatter {

  /**
   * @return the sender's name, or the sender's address when the name is blank.
   */
  public static String formatSender(EmailMessage message) {
    EmailAddress from = message.getFrom();
    String name = from.getName();
    return CommonUtils.isBlank(name) ? from.getEmail() : name;
  }

  /**
   * @return the subject as one line of display text.
   */
  public static String formatSubject(String subject) {
    return formatText(subject);
  }

  /**
   * @return the message's sent time in the given SimpleDateFormat pattern.
   */
  public static String formatDate(EmailMessage message, String pattern) {
    // getDatetime is read as epoch milliseconds. A new SimpleDateFormat is made on each call
    // because instances are not thread-safe.
    return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(message.getDatetime()));
  }

  /**
   * @return the text on one line, line breaks turned into spaces; null gives an empty string.
   */
  public static String formatText(String text) {
    if (text == null) return "";
    // Each line break, together with the whitespace on both sides of it, becomes one space. For
    // example, "Hi \r\n  there\n" gives "Hi there" after trim. Runs of spaces inside a line are
    // kept.
    return text.replaceAll("\\s*(\\r\\n|\\r|\\n)\\s*", " ").trim();
  }
}
