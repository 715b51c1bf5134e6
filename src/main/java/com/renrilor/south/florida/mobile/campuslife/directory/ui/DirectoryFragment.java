/*
 * Shows directory search results in a list and fetches them in pages of 50 through a background
 * task on a single-thread executor. onActivityCreated builds the adapter and starts the first
 * search. When a DirectorySearchTask finishes, handleResults drops stale results, fills and sorts
 * the shared contacts list, updates the load-more footer and refreshes the adapter. On phones, a
 * long press on a row reveals an add or remove action for the user's contact list. The host
 * activity must implement BackPressListener, which receives contact changes, toggles, detail
 * requests and pending logouts; selectedContact and messageDialog are static and so shared by
 * every instance.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.DirectoryResults.DirectoryEntry;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ResultsListTask;
import com.renrilor.south.florida.mobile.campuslife.ui.BackPressListener;
import com.renrilor.south.florida.mobile.campuslife.ui.ContactListFragment;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DirectoryFragment extends ListFragment implements ContactListFragment {

   /**
    * Sent as the n parameter, added to offset by load-more, and used to decide whether the footer
    * appears.
    */
   private static int pageSize = 50;
   private int position;
   /**
    * Read by the adapter and filled by handleResults; a fresh search clears it, while an appending
    * search adds to it and re-sorts.
    */
   protected List<DirectoryEntry> contacts = new ArrayList<DirectoryEntry>(0);
   private String query;
   /**
    * One-based start index sent as the s parameter; each load-more step moves it 1, 51, 101 and so
    * on.
    */
   public int offset = 1;
   private BackPressListener listener;
   private static Dialog messageDialog;
   private ViewGroup loadMoreView;
   private DirectorySearchTask searchTask;
   private String scopingField;
   private BaseAdapter adapter;
   /**
    * Search tasks run one after another on this single thread, in the order they are submitted.
    */
   private Executor executor = Executors.newSingleThreadExecutor();
   // contact whose add/remove action is shown, set on long click
   private static DirectoryEntry selectedContact;

   /**
    * Reruns the stored query at the current offset as an appending search, which load-more uses;
    * it resets the scoping field to the user's display name and does nothing while a search is
    * still pending or running.
    */
   public void startSearch() {
      if (!isSearchRunning()) {
         selectedContact = null;
         setListShown(false);
         setEmptyText(getString(R.string.no_search_results_directory));
         this.scopingField = PushNotificationStateStore.userDisplayName;
         searchTask = new DirectorySearchTask(this, PushNotificationStateStore.userIdentity, query,
               PushNotificationStateStore.userDisplayName, offset, isPrivateDirectory(), true);
         searchTask.executeOnExecutor(executor);
      }
   }

   @Override
   public void search(String serverBase, String searchText, String scopingField, int offset, boolean auth) {
      if (!isSearchRunning()) {
         this.offset = offset;
         selectedContact = null;
         setListShown(false);
         setEmptyText(getString(R.string.no_search_results_directory));
         this.query = searchText;
         this.scopingField = scopingField;
         searchTask = new DirectorySearchTask(this, serverBase, searchText, scopingField, offset, auth);
         searchTask.executeOnExecutor(executor);
      }
   }

   /**
    * Binds contacts rows and wires the two listeners into each row's child views, which read the
    * bound contact back from the row's tags.
    */
   private class DirectoryAdapter extends BaseAdapter {
      private boolean showAvatars = false;
      View.OnClickListener clickListener;
      View.OnLongClickListener longClickListener;
      LayoutInflater inflater;

      public DirectoryAdapter(LayoutInflater layoutInflater, View.OnClickListener listener,
                              View.OnLongClickListener longClickListener) {
         this.inflater = layoutInflater;
         this.clickListener = listener;
         this.longClickListener = longClickListener;
         // Read once here, so a change to the avatar setting reaches the list only when a new
         // adapter is built.
         this.showAvatars = DirectoryScreen.shouldShowAvatar();
      }

      @Override
      public int getCount() {
         if (contacts == null) {
            return 0;
         }
         return contacts.size();
      }

      @Override
      public Object getItem(int position) {
         if (contacts == null) {
            return null;
         }
         return contacts.get(position);
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // Listeners are attached only when a row is first inflated; every visible field below is
         // reset on each call, because a recycled row still holds the previous contact's state.
         View v = null;
         if (convertView == null) {
            v = inflater.inflate(R.layout.widget_directory_list_item, null);
            v.findViewById(R.id.list_item_id).setOnClickListener(clickListener);
            v.findViewById(R.id.list_item_id).setOnLongClickListener(longClickListener);
            v.findViewById(R.id.list_action_item_id).setOnClickListener(clickListener);
         } else {
            v = convertView;
         }
         v.findViewById(R.id.list_image_id).setVisibility(View.GONE);
         DirectoryEntry _contact = contacts.get(position);
         // On phones, the first row bound while showInitialAddContact is unset becomes the
         // selected contact, so its action shows once; storing "false" stops this on later binds.
         if (!TabletHelper.isTablet(getActivity()) && PropertyStore.getInstance().getProperty("showInitialAddContact") == null) {
            PropertyStore.getInstance().setProperty("showInitialAddContact", "false");
            selectedContact = _contact;
         }
         TextView itemText1 = (TextView) v.findViewById(R.id.list_item_text1_id);
         // Name fallback order is displayName, FullName, preferred name, then first name; for
         // example, preferred "Ann Lee" with last name "Lee" gives "Ann Lee " because the
         // contained last name is dropped.
         String display = _contact.getString("displayName");
         if (CommonUtils.isBlank(display)) {
            display = _contact.getString("FullName");
            if (CommonUtils.isBlank(display)) {
               display = _contact.getPreferredName();
               String last = "";
               if (CommonUtils.isBlank(display)) {
                  display = _contact.getFirstName();
                  last = _contact.getLastName();
                  if (display == null)
                     display = "";
                  if (last == null)
                     last = "";
               } else {
                  last = _contact.getLastName();
                  // do not show the last name if the preferred name already contains it
                  if (last == null || display.indexOf(last) > -1) {
                     last = "";
                  }
               }
               display = display + " " + last;
            }
         }
         itemText1.setText(display);

         TextView itemText2 = (TextView) v.findViewById(R.id.list_item_text2_id);
         itemText2.setVisibility(View.GONE);
         // Second line shows the first organization's title and stays hidden when that title is
         // missing or blank.
         Object[] organizations = _contact.getArray("organizations");
         if (organizations != null && organizations.length > 0) {
            Hashtable org = (Hashtable) organizations[0];
            if (org != null) {
               String title = (String) org.get("title");
               if (!CommonUtils.isBlank(title)) {
                  itemText2.setText(title);
                  itemText2.setVisibility(View.VISIBLE);
               }
            }
         }
         // Avatar URL comes from the first photo's value entry; it stays null when there are no
         // photos.
         Object[] photos = _contact.getArray("photos");
         String avatarUrl = null;
         if (photos != null && photos.length > 0) {
            Hashtable photo = (Hashtable) photos[0];
            if (photo != null) {
               avatarUrl = (String) photo.get("value");
            }
         }
         if (showAvatars) {
            ImageView imageView = (ImageView) v.findViewById(R.id.list_image_id);
            imageView.setImageResource(R.drawable.avatar);
            // Clearing the tag before a load lets AvatarLoadTask claim the view with its own URL,
            // so a late bitmap from an earlier contact is ignored.
            imageView.setTag(null);
            imageView.setVisibility(View.VISIBLE);
            // Only URLs beginning with http are fetched; any other value keeps the placeholder
            // avatar.
            if (!CommonUtils.isBlank(avatarUrl) && avatarUrl.startsWith("http")) {
               new AvatarLoadTask(getActivity(), avatarUrl, imageView, isPrivateDirectory(), false)
                     .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
         }
         // show "add to my contacts" buttons
         v.findViewById(R.id.list_action_item_id).setVisibility(View.GONE);
         // A null user name is treated as empty, and the match with the selected contact ignores
         // case.
         String un = _contact.getUserName() == null ? "" : _contact.getUserName();
         if (selectedContact != null && !CommonUtils.isBlank(selectedContact.getUserName()) &&
               selectedContact.getUserName().equalsIgnoreCase(un)) {
            // Membership of the user name in gradeSettingsByKey decides whether the action offers
            // add or remove; the click listener applies the same test to choose its flag.
            if (!PushNotificationStateStore.gradeSettingsByKey.containsKey(un)) {
               v.findViewById(R.id.list_action_item_id).setBackgroundColor(Color.parseColor("#8DC429"));
               ((TextView) v.findViewById(R.id.list_action_text_id))
                     .setText(getString(R.string.directory_add_mycontacts));
            } else {
               v.findViewById(R.id.list_action_item_id).setBackgroundColor(Color.parseColor("#B92B31"));
               ((TextView) v.findViewById(R.id.list_action_text_id))
                     .setText(getString(R.string.directory_remove_mycontacts));
            }
            v.findViewById(R.id.list_action_item_id).setVisibility(View.VISIBLE);
         }

         // The click listeners read both tags back from the clicked child's parent row.
         v.setTag(_contact);
         v.setTag(R.id.COUNTER, new Integer(position));
         return v;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Instances are retained across configuration changes only on phones.
      setRetainInstance(!TabletHelper.isTablet(getActivity()));
      // The fragment expects arguments holding position and query; query feeds the first search.
      this.position = getArguments().getInt("position");
      this.query = getArguments().getString("query");
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   /**
    * Shows an alert, then a Timer dismisses it 1500 ms later and cancels itself after that single
    * run; the dialog reference is static, so a newer message replaces it.
    */
   private void showMessage(String _msg) {
      messageDialog = DialogFactory.createAlert(getActivity(), _msg);
      messageDialog.show();
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            messageDialog.dismiss();
            timer.cancel();
         }
      }, 1500);
   }

   /**
    * For example, base B with no "?", blank display name, text "ann lee" and offset 51 gives
    * B/?q=ann+lee&s=51&n=50; a non-blank name inserts its percent-encoded orderedKeyValues entry
    * right after B. Returns null only if UTF-8 encoding fails.
    */
   private String buildSearchUrl(String serverBase, String searchText, String userDisplayName, int offset) {
      try {
         String scopingFieldStr = CommonUtils.isBlank(userDisplayName) ? "" : CommonUtils
               .percentEncode(PushNotificationStateStore.orderedKeyValues.get(userDisplayName));

         scopingFieldStr = serverBase
               + scopingFieldStr
               + (serverBase.contains("?") ? "&" : "/?")
               + "q="
               + URLEncoder.encode(searchText, "UTF-8")
               + "&s=" + offset + "&n=" + pageSize;

         return scopingFieldStr;
      } catch (UnsupportedEncodingException e) {
         com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
      }

      return null;
   }

   /**
    * Loads one page of directory entries and applies it to the outer fragment's list in
    * onPostExecute.
    */
   private class DirectorySearchTask extends ResultsListTask {
      private WeakReference<DirectoryFragment> fragmentRef;
      private String searchText;
      private String scopingField;
      private boolean append;

      private DirectorySearchTask(DirectoryFragment fragment, String serverBase, String searchText,
                                  String scopingField, int offset, boolean auth) {
         // The URL is built before the superclass runs; each construction also stores the search
         // text and scoping field in PropertyStore and logs a directory-search analytics event.
         super(fragment.getContext(), buildSearchUrl(serverBase, searchText, scopingField, offset), auth);
         this.fragmentRef = new WeakReference<DirectoryFragment>(fragment);
         this.searchText = searchText;
         this.scopingField = scopingField;
         PropertyStore.getInstance().setProperty("com.dub.app.directory_search_text", searchText);
         PropertyStore.getInstance().setProperty("com.dub.app.directory_search_scoping_field", scopingField);
         Analytics.getInstance().trackEvent(Analytics.DIRECTORY_SEARCH);
      }

      private DirectorySearchTask(DirectoryFragment fragment, String serverBase, String searchText,
                                  String scopingField, int offset, boolean auth, boolean append) {
         // Used by startSearch, so load-more results are added to the existing list rather than
         // replacing it.
         this(fragment, serverBase, searchText, scopingField, offset, auth);
         this.append = append;
      }

      private void sortContacts() {
         // Sorts the whole list by trimmed display name, ignoring case, so an appended page is
         // merged into order instead of staying at the end.
         ListSorter.sortWith(contacts,
               (lhs, rhs) -> lhs.getDisplayName().trim().compareToIgnoreCase(rhs.getDisplayName().trim()));
      }

      private void updateFooter() {
         DirectoryFragment.this.getListView().removeFooterView(loadMoreView);
         // The footer is always removed first so it is never added twice; it comes back only when
         // the server reports matches beyond the page just loaded.
         if (this.getTotalResults() >= offset + pageSize) {
            // For example, with 120 total results, offset 51 gives 120 >= 101 and the footer
            // returns, while offset 101 gives 120 >= 151 and it stays removed.
            DirectoryFragment.this.getListView().addFooterView(loadMoreView);
         }
         return;
      }

      protected void handleResults(DirectoryEntry[] entries) {
         try {
            // Results are dropped once the fragment is detached or the weak reference has been
            // cleared.
            if (DirectoryFragment.this.isAdded() && this.fragmentRef.get() != null) {
               DirectoryFragment.this.setListShown(true);
               // Applies results only if the search text still equals the current query, ignoring
               // case, and the scoping field still equals the current display name; older searches
               // are skipped.
               if (searchText.equalsIgnoreCase(query)
                     && this.scopingField.equals(PushNotificationStateStore.userDisplayName)) {
                  // A private directory with no stored password hands control to runPendingLogout
                  // and leaves the list contents untouched.
                  if (isPrivateDirectory() && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                     listener.runPendingLogout();
                     return;
                  }
                  if (!this.append)
                     contacts.clear();
                  // With no entries, the empty view is shown and the listener gets a null contact.
                  if (entries == null || entries.length == 0) {
                     DirectoryFragment.this.getListView().getEmptyView().setVisibility(View.VISIBLE);
                     listener.onContactChanged(null, 0);
                  } else {
                     for (int i = 0; i < entries.length; i++) {
                        DirectoryResults.DirectoryEntry contact = entries[i];
                        // Entries with a null or empty user name are never stored, because the
                        // action and toggle logic key on the user name.
                        if (contact.getUserName() == null || contact.getUserName().length() <= 0)
                           continue;
                        contacts.add(entries[i]);
                     }
                     sortContacts();
                     // On a replacing search, the listener receives the first entry in server
                     // order that has a user name, not the first entry after sorting.
                     if (!this.append)
                        for (int i = 0; i < entries.length; i++) {
                           DirectoryResults.DirectoryEntry contact = entries[i];
                           if (contact.getUserName() == null || contact.getUserName().length() <= 0)
                              continue;
                           listener.onContactChanged(entries[i], 0);
                           break;
                        }
                  }
                  updateFooter();
                  adapter.notifyDataSetChanged();
               }
            }
         } catch (Exception e) {
            // Any exception while applying results is printed and swallowed, so the task finishes
            // without updating the adapter.
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
         }
      }

      @Override
      protected void onPostExecute(final Object object) {
         // The result is expected to be a DirectoryEntry array or null; the cast is done before
         // handleResults runs.
         handleResults((DirectoryEntry[]) object);
      }

   }

   /**
    * Handles taps on a row's action button and on the row itself, telling them apart by view id.
    */
   private View.OnClickListener itemClickListener = new View.OnClickListener() {

      public void onClick(View v) {
         switch (v.getId()) {
            case R.id.list_action_item_id: {
               // The contact comes from the tag on the row that contains the tapped button.
               DirectoryResults.DirectoryEntry _contact = (DirectoryResults.DirectoryEntry) ((View) v.getParent()).getTag();
               String un = _contact.getUserName();
               if (_contact != null && !CommonUtils.isBlank(un)) {
                  String msg = getString(R.string.directory_mycontacts_added_msg);
                  int flag = 0;
                  // Flag 0 adds the contact and flag 1 removes it; the confirmation text changes
                  // to match.
                  if (!PushNotificationStateStore.gradeSettingsByKey.containsKey(un)) {
                     listener.onContactToggled(_contact, flag);
                  } else {
                     flag = 1;
                     msg = getString(R.string.directory_mycontacts_removed_msg);
                     listener.onContactToggled(_contact, flag);
                  }
                  // Clearing the selection hides the action button once the adapter refreshes.
                  selectedContact = null;
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
                  // This name fallback starts at FullName and skips displayName, so the message
                  // can name a contact differently from its row.
                  String display = _contact.getString("FullName");
                  if (CommonUtils.isBlank(display)) {
                     display = _contact.getPreferredName();
                     String last = "";
                     if (CommonUtils.isBlank(display)) {
                        display = _contact.getFirstName();
                        last = _contact.getLastName();
                        if (display == null)
                           display = "";
                        if (last == null)
                           last = "";
                     } else {
                        last = _contact.getLastName();
                        // do not show the last name if the preferred name already contains it
                        if (last == null || display.indexOf(last) > -1) {
                           last = "";
                        }
                     }
                     display = display + " " + last;
                  }

                  showMessage(display + " " + msg);
               }
               break;
            }
            case R.id.list_item_id:
               selectedContact = null;
               // The tapped contact is passed through the static contactToShow before
               // openContactDetail; the title is the scoping field, or a default string when it is
               // null.
               PushNotificationStateStore.contactToShow = (DirectoryResults.DirectoryEntry) ((View) v.getParent()).getTag();
               ((Integer) ((View) v.getParent()).getTag(R.id.COUNTER)).intValue();
               if (!TabletHelper.isTablet(getActivity()) && adapter != null)
                  adapter.notifyDataSetChanged();
               listener.openContactDetail(
                     scopingField == null ? getString(R.string.contact_detail) : scopingField, 0);
               break;
         }
      }
   };

   private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {

      // On phones, selects the row's contact so its action button appears; returning true consumes
      // the long press, so no click follows it.
      public boolean onLongClick(View v) {
         switch (v.getId()) {
            case R.id.list_item_id:
               if (!TabletHelper.isTablet(getActivity())) {
                  selectedContact = (DirectoryEntry) ((View) v.getParent()).getTag();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
         }
         return true;
      }
   };

   private void setupLoadMoreButton() {
      // The footer view is only prepared here; updateFooter attaches it when more results exist.
      loadMoreView = (ViewGroup) getLayoutInflater().inflate(R.layout.directory_load_more_button, null);
      Button btn = (Button) loadMoreView.findViewById(R.id.load_more);
      ThemeTint.tintButton(btn);
      btn.setOnClickListener(view -> {
         // Advances one page only when no search is active and the last search reported more than
         // one page of results.
         if (searchTask != null && !isSearchRunning() && searchTask.getTotalResults() > pageSize) {
            offset += pageSize;
            startSearch();
         }
      });
   }

   private boolean isSearchRunning() {
      // A task that is still pending counts as running, so a search queued on the executor blocks
      // new ones.
      return searchTask != null && !searchTask.getStatus().equals(AsyncTask.Status.FINISHED);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // The adapter must exist before the first search, because handleResults calls
      // notifyDataSetChanged on it.
      this.adapter = new DirectoryAdapter(getActivity().getLayoutInflater(), this.itemClickListener,
            this.itemLongClickListener);
      setListAdapter(adapter);
      setEmptyText(getString(R.string.no_search_results_directory));
      getListView().getEmptyView().setOnClickListener(null);
      search(PushNotificationStateStore.userIdentity, query, PushNotificationStateStore.userDisplayName, this.offset, isPrivateDirectory());
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Prepared here so loadMoreView exists before any search result reaches updateFooter.
      setupLoadMoreButton();
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
         // A host that does not implement BackPressListener fails at attach time with a
         // ClassCastException.
         listener = (BackPressListener) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
      }
   }

   private boolean isPrivateDirectory() {
      // load the directory settings if they are not loaded yet
      if (PushNotificationStateStore.directoryModuleRecord == null) {
         DirectoryScreen.loadRootVC();
      }
      // Only the exact string "true" in the module record's private field marks the directory as
      // private; a record that is still missing counts as public.
      if (PushNotificationStateStore.directoryModuleRecord != null) {
         return "true".equals(PushNotificationStateStore.directoryModuleRecord.getString("private"));
      }
      return false;
   }

   /**
    * Requests the image at the view's layout size and tags the view with its URL at construction,
    * so the newest request for a view wins.
    */
   public static class AvatarLoadTask extends ImageTask {
      private ImageView imageView;
      private String imageUrl;

      public AvatarLoadTask(Context context, String imageUrl, ImageView imageView, boolean auth, boolean prop) {
         super(context, imageUrl, imageView.getLayoutParams().width, imageView.getLayoutParams().height, auth, prop);
         this.imageView = imageView;
         this.imageUrl = imageUrl;
         imageView.setTag(imageUrl);
      }

      @Override
      protected void showBitmap(Bitmap bmp) {
         // The bitmap is drawn only if the view's tag still equals this task's URL, so a recycled
         // row keeps the image of its current contact.
         if (bmp != null && imageUrl.equals(imageView.getTag())) {
            imageView.setImageBitmap(bmp);
         }
      }
   }
}
