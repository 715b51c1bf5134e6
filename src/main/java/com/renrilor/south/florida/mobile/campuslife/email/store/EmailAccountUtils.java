package com.renrilor.south.florida.mobile.campuslife.email.store;

import android.util.Log;

import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAccount;

import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Convenience methods related to Email accounts.
 */
public class EmailAccountUtils {

  /**
   * In-memory copy of the account read from the preferences store; set to null on every save so
   * the next load re-reads it.
   */
  private static EmailAccount cachedAccount;
  private static Future<Response> accountFuture;

  // Last raw response of the account future
  private static Response account;

  /**
   * Returns the last raw account response.
   */
  public static Response getAccount() {return account;}

  /**
   * Saves the account in the preferences store and clears the memory cache.
   */
  public static void saveAccount(EmailAccount account) {
    // Cleared first so loadAccount falls through to the preferences store and deserializes what
    // was just written.
    cachedAccount = null;
    PrefsStore.saveBytes(CommonUtil.appendConfigName("com.dublabs.email.acccount"), Util.serialize(account));
  }

  /**
   * Sets the future if no other future is still pending.
   *
   * @param future - the network future to set
   */
  public static void setFuture(Future<Response> future) {
    // A pending future is kept and the new one dropped, so two concurrent requests never race to
    // overwrite the account.
    if (accountFuture == null || accountFuture.isDone()) accountFuture = future;
  }

  /**
   * Clears the account from memory and the preferences store
   */
  public static void clearAccount() {
    saveAccount(null);

  }

  /**
   * Either loads the account from the network future, the account cached in memory, or the account
   * in the preferences store.
   *
   * @return the account or null if none was found
   */
  public static EmailAccount loadAccount() {
    //Check network future
    EmailAccount account = handleAccountFuture();
    // A fresh network result takes priority over the memory and preferences copies and is
    // persisted before returning.
    if (account != null) {
      saveAccount(account);
      return account;
    }

    //check memory cache account
    if (cachedAccount != null) return cachedAccount;

    byte[] accountBytes = PrefsStore.loadBytes(CommonUtil.appendConfigName("com.dublabs.email.acccount"));
    if (accountBytes != null) {
      account = (EmailAccount) Util.deserialize(accountBytes);
      cachedAccount = account;
    }
    return account;
  }

  /**
   * Checks if there is a network future to handle and attempts to parse the account from it
   *
   * @return the emailAccount if it was successfully loaded
   */
  private static synchronized EmailAccount handleAccountFuture() {
    if (accountFuture == null) return null;
    EmailAccount account = null;
    try {
      // Blocks until the request completes; the raw response is kept even on failure so getAccount
      // can expose it.
      EmailAccountUtils.account = accountFuture.get();
      int statusCode = EmailAccountUtils.account.getStatusCode();
      if (statusCode == 200 || statusCode == 201) {
        account = new EmailAccount(new JSONObject(EmailAccountUtils.account.getModel().toString()));
      } else {
        //Clear the cached API key on failure
        ApiKeyUtils.clearApiKey();
        String error = ResponseUtils.errorMessageOf(EmailAccountUtils.account);
        ResponseUtils.showToast(error);
        Log.w("CampusApp", "EmailAccountUtils handleFutureResponse, web service error, code:" + EmailAccountUtils.account.getStatusCode() + ", msg:" + error);
        account = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The future is consumed exactly once, whether it succeeded, failed or threw, so later loads
      // use the caches.
      accountFuture = null;
    }
    return account;
  }
}
