/*
 * Tablet directory pane: a search box above two tabs that switch a non-swipeable pager between an
 * all-contacts list and a my-contacts list. onActivityCreated wires the views, restores saved
 * search text from PropertyStore and builds the DirectoryPagerAdapter. Tab clicks, the keyboard
 * search action and the clear button then normalize the field's text and call
 * ContactListFragment.search on one page or on every page. Identity, display name and the offline
 * flag are read from static fields of PushNotificationStateStore, and the private flag from
 * TabletDirectoryScreen. Until the adapter exists, the filter methods run no search.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DirectoryFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.MyContactsDirectoryFragment;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.ui.ContactListFragment;
import com.renrilor.south.florida.mobile.campuslife.widgets.EnablePagingViewPager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class TabletDirectoryListFragment extends Fragment implements View.OnClickListener,
																	 AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

	/**
	 * Shared by every instance because it is static; each hint is this prefix plus a name or the
	 * name_by string.
	 */
	private static String searchHintPrefix = "Search ";

	/**
	 * Created in onActivityCreated; the filter and refresh methods check it for null so calls made
	 * earlier skip the search loop.
	 */
	private DirectoryPagerAdapter pagerAdapter;
	private EnablePagingViewPager pager = null;

	// UI Fields
	private EditText searchField;

	private Hashtable<String, WeakReference<ProgressTask>> fragmentCache = new Hashtable<String, WeakReference<ProgressTask>>();
	private boolean pendingRefresh = false;

	/**
	 * Inflated with a null root, so the layout's own root layout params are not applied from a
	 * parent; the fragment manager attaches the returned view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(
				R.layout.widget_directory_list_fragment, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Views are looked up through getActivity().findViewById rather than the fragment's own view,
	 * which works because by this callback the inflated layout is already in the activity's
	 * hierarchy.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Define Style for Search Prompt and Cancel Search Drawable

		Style.getActionbarOverflowColor(getActivity());
		int lightcancelkSearchColor = android.R.color.black;

		// Cancel Search Button
		LightingColorFilter cancelButtonFilter = new LightingColorFilter(
				lightcancelkSearchColor, 0);

		ImageView clearButton = (ImageView) getActivity().findViewById(
				R.id.directory_cancel_search_button);

		Drawable clearDrawable = getResources().getDrawable(
				R.drawable.ic_action_clear);
		// LightingColorFilter multiplies each RGB channel by the matching channel of the first
		// color and adds the second, leaving alpha untouched.
		clearDrawable.setColorFilter(cancelButtonFilter);
		clearButton.setImageDrawable(clearDrawable);

		// Capture CLEAR SEARCH trigger button
		View cancelSearch = clearButton;
		cancelSearch.setOnClickListener(this);

		// Search TextField
		String directorySearchText = PropertyStore.getInstance().getProperty(
				"com.dub.app.directory_search_text");

		// Kept in a field so the hint can be reset later without another lookup.
		searchField = ((EditText) getActivity().findViewById(
				R.id.directory_search_id));

		// The hint depends on whether orderedKeyValues holds entries: with entries and a display
		// name of "Faculty" it reads "Search faculty"; with an empty map it uses the name_by
		// string. Only this path lowercases the name; the editor action and refreshSearch do not.
		searchField.setHint((PushNotificationStateStore.orderedKeyValues.size() > 0 ? searchHintPrefix
				+ (PushNotificationStateStore.userDisplayName
						.toLowerCase()) : searchHintPrefix
				+ getString(R.string.name_by)));

		searchField.setOnEditorActionListener(this);

		// Restoring the stored text here is why the clear button and the blank-search path also
		// reset the stored property to "", otherwise old text would come back the next time the
		// pane is created.
		if (!CommonUtils.isBlank(directorySearchText)) {
			searchField.setText(directorySearchText);
		}

		// Handling Slider Tab Header: Set Title and Set Header Style

		LinearLayout allContactsButton = (LinearLayout) getActivity()
				.findViewById(R.id.allcontacts_container_id);
		LinearLayout myContactsButton = (LinearLayout) getActivity()
				.findViewById(R.id.mycontacts_container_id);

		// The tab containers may be absent from the layout, so listeners and tab styling are
		// applied only when both are present.
		if (allContactsButton != null && myContactsButton != null) {

			allContactsButton.setOnClickListener(this);
			myContactsButton.setOnClickListener(this);

			updateTabStyles(true);

		}

		pagerAdapter = new DirectoryPagerAdapter(getChildFragmentManager());

		// Viewpager Trigger
		pager = (EnablePagingViewPager) getActivity().findViewById(R.id.pager);
		// Swiping is turned off so the visible page can change only through the tab clicks, which
		// also re-filter that page and restyle the tabs in step with setCurrentItem.
		pager.setPagingEnabled(false);
		pager.setAdapter(pagerAdapter);

		// Offline mode opens on the my-contacts page: filter page 1, highlight that tab and move
		// the pager there.
		if (PushNotificationStateStore.isOfflineMode) {
			// Open the "My Contacts" page
			this.filterPage(1);

			updateTabStyles(false);
			if (pager != null) {
				pager.setCurrentItem(1);
			}

			// The flag is consumed here, so the next creation of this pane opens on page 0 unless
			// something sets it again.
			PushNotificationStateStore.isOfflineMode = false;
		}

		// Check if TalkBack is Enabled
		AccessibilityManager am = (AccessibilityManager) getActivity()
				.getSystemService(getActivity().ACCESSIBILITY_SERVICE);

		// allContactsButton and myContactsButton come from the earlier lookup. They are set here
		// only when both were found in the layout.
		if (am.isEnabled()) {

			View cancelSearchAcc = getActivity().findViewById(
					R.id.directory_cancel_search_button);
			cancelSearchAcc
					.setContentDescription(getString(R.string.talkback_cancel_search_button_string));
			if (allContactsButton != null && myContactsButton != null) {
				allContactsButton
						.setContentDescription(getString(R.string.talkback_all_contact_button_string));
				myContactsButton
						.setContentDescription(getString(R.string.talkback_my_contact_button_string));
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		int v_id = v.getId();

		switch (v_id) {

		}
	}

	/**
	 * Highlights one tab and dims the other by tinting both text and icon, then resets both
	 * titles. Any failure, such as a missing view, is caught and only logged.
	 */
	private void updateTabStyles(boolean selectedAllContacts) {

		try {
			int highlightColor = Style.getTextButtonFocusColor(getActivity());
			int lowlightColor = Style.getActionbarOverflowColor(getActivity());

			// The multiply color tints the icon: a white pixel (255 in each channel) times a
			// channel value c over 255 comes out as exactly c, so white artwork takes the given
			// color. Both add colors have zero RGB channels, so neither filter brightens anything.
			LightingColorFilter highlightFilter = new LightingColorFilter(
					highlightColor, 0x00000000);
			LightingColorFilter lowlightColorFilter = new LightingColorFilter(
					lowlightColor, 0xFF000000);

			LinearLayout allContactsButton = (LinearLayout) getActivity()
					.findViewById(R.id.allcontacts_container_id);
			LinearLayout myContactsButton = (LinearLayout) getActivity()
					.findViewById(R.id.mycontacts_container_id);

			if (allContactsButton != null && myContactsButton != null) {

				// True means the all-contacts tab gets the highlight color; false swaps the two
				// colors so my-contacts is highlighted.
				if (selectedAllContacts) {

					((TextView) getActivity().findViewById(
							R.id.allcontacts_action_text_id))
							.setTextColor(highlightColor);
					ImageView allContactsImage = (ImageView) getActivity()
							.findViewById(R.id.allcontacts_action_image_id);

					Drawable allContactsIcon = getResources().getDrawable(
							R.drawable.tab_ic_allcontacts);

					allContactsIcon.setColorFilter(highlightFilter);
					allContactsImage.setImageDrawable(allContactsIcon);

					((TextView) getActivity().findViewById(
							R.id.mycontacts_action_text_id))
							.setTextColor(lowlightColor);
					ImageView myContactsImage = (ImageView) getActivity()
							.findViewById(R.id.mycontacts_action_image_id);
					Drawable myContactsIcon = getResources().getDrawable(
							R.drawable.tab_ic_mycontacts);

					myContactsIcon.setColorFilter(lowlightColorFilter);
					myContactsImage.setImageDrawable(myContactsIcon);
				} else {
					((TextView) getActivity().findViewById(
							R.id.allcontacts_action_text_id))
							.setTextColor(lowlightColor);
					ImageView allContactsImage = (ImageView) getActivity()
							.findViewById(R.id.allcontacts_action_image_id);

					Drawable allContactsIcon = getResources().getDrawable(
							R.drawable.tab_ic_allcontacts);

					allContactsIcon.setColorFilter(lowlightColorFilter);
					allContactsImage.setImageDrawable(allContactsIcon);

					((TextView) getActivity().findViewById(
							R.id.mycontacts_action_text_id))
							.setTextColor(highlightColor);
					ImageView myContactsImage = (ImageView) getActivity()
							.findViewById(R.id.mycontacts_action_image_id);
					Drawable myContactsIcon = getResources().getDrawable(
							R.drawable.tab_ic_mycontacts);

					myContactsIcon.setColorFilter(highlightFilter);
					myContactsImage.setImageDrawable(myContactsIcon);
				}

				((TextView) getActivity().findViewById(
						R.id.allcontacts_action_text_id))
						.setText(getString(R.string.directory_all_contacts));
				((TextView) getActivity().findViewById(
						R.id.mycontacts_action_text_id))
						.setText(getString(R.string.directory_my_contacts));
			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Reacts to action id 100 or IME_ACTION_SEARCH; returning true consumes the action, and false
	 * leaves any other action to the default handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		if (actionId == 100
				|| actionId == EditorInfo.IME_ACTION_SEARCH) {

			String searchValue = ((EditText) getActivity().findViewById(
					R.id.directory_search_id)).getText().toString();
			// Non-blank text is trimmed and lowercased, so "  Smith " becomes "smith". Blank text
			// resets the hint, clears the stored search text and searches with "".
			if (!CommonUtils.isBlank(searchValue)) {
				searchValue = searchValue.trim().toLowerCase();
			} else {
				searchField
						.setHint((searchHintPrefix + PushNotificationStateStore.userDisplayName));
				PropertyStore.getInstance().setProperty(
						"com.dub.app.directory_search_text", "");
				searchValue = "";
			}

			filterAllPages(searchValue);

			return true;
		}
		return false;
	}

	// Clears the search field and reloads all pages
	private void clearSearch() {

		View cancelView = getActivity().findViewById(
				R.id.directory_search_container_id);
		EditText search = ((EditText) getActivity().findViewById(
				R.id.directory_search_id));

		search.getText().clear();
		hideKeyboard();
		filterAllPages("");
	}

	/**
	 * Returns 0 while the pager has not been set up, the same value as the all-contacts page.
	 */
	public int getCurrentPosition() {
		if (pager != null) {
			return pager.getCurrentItem();
		}
		return 0;
	}

	/**
	 * Re-filters a single page with the current search text, normalized to trimmed lower case or
	 * an empty string. It clears contactToShow first. An out-of-range page gives null from getItem,
	 * and the cast call then throws; that is caught and only logged.
	 */
	public void filterPage(int page_position) {

		try {

			PushNotificationStateStore.contactToShow = null;

			if (pagerAdapter != null) {

				String searchValue = ((EditText) getActivity().findViewById(
						R.id.directory_search_id)).getText().toString();
				if (!CommonUtils.isBlank(searchValue)) {
					searchValue = searchValue.trim().toLowerCase();
				} else {
					searchValue = "";
				}

				((ContactListFragment) pagerAdapter.getItem(page_position)).search(
						PushNotificationStateStore.userIdentity, searchValue,
						PushNotificationStateStore.userDisplayName, 1,
						TabletDirectoryScreen.isPrivate);

			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Normalizes the given text the same way as the editor action, runs the search on every page
	 * the adapter reports (two) and then hides the keyboard. The keyboard stays up when the
	 * adapter is still null. Exceptions are logged, not thrown.
	 */
	public void filterAllPages(String searchValue) {

		try {

			if (!CommonUtils.isBlank(searchValue)) {
				searchValue = searchValue.trim().toLowerCase();
			} else {
				searchValue = "";
			}

			if (pagerAdapter != null) {

				// Page 0 and page 1 are fetched through getItem, which creates and caches each
				// fragment on first use.
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					((ContactListFragment) pagerAdapter.getItem(i)).search(
							PushNotificationStateStore.userIdentity,
							searchValue,
							PushNotificationStateStore.userDisplayName, 1,
							TabletDirectoryScreen.isPrivate);
				}

				// Hide the keyboard
				hideKeyboard();
			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Same search as filterAllPages, but it reads the field's own text and first resets the hint.
	 * Here a null display name falls back to name_by, while a present one is used without
	 * lowercasing.
	 */
	public void refreshSearch() {

		try {
			searchField
					.setHint((PushNotificationStateStore.userDisplayName != null ? searchHintPrefix
							+ PushNotificationStateStore.userDisplayName
							: searchHintPrefix + getString(R.string.name_by)));

			String searchValue = ((EditText) getActivity().findViewById(
					R.id.directory_search_id)).getText().toString();
			if (!CommonUtils.isBlank(searchValue)) {
				searchValue = searchValue.trim().toLowerCase();
			} else {
				searchValue = "";
			}

			if (pagerAdapter != null) {

				// Refresh All Pages
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					((ContactListFragment) pagerAdapter.getItem(i)).search(
							PushNotificationStateStore.userIdentity,
							searchValue,
							PushNotificationStateStore.userDisplayName, 1,
							TabletDirectoryScreen.isPrivate);
				}

				// Hide the keyboard
				hideKeyboard();

			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Asks the input method manager to hide the soft keyboard for the window of the activity's
	 * decor view; flag 0 hides it whatever way it was shown. Errors, such as no attached activity,
	 * are logged.
	 */
	public void hideKeyboard() {

		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (inputManager != null) {
				inputManager
						.hideSoftInputFromWindow(
								getActivity().getWindow().getDecorView()
										.getWindowToken(),
								0);
			}

		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}

	}

	/**
	 * Each tab click re-filters its page before restyling and moving the pager, so the list shows
	 * current search text when it appears.
	 */
	@Override
	public void onClick(View v) {

		int viewId = v.getId();

		if (viewId == R.id.allcontacts_container_id) {
			filterPage(0);
			updateTabStyles(true);
			if (pager != null) {
				pager.setCurrentItem(0);
			}
		} else if (viewId == R.id.directory_cancel_search_button) {
			// Clear Search Text Field
			searchField.getText().clear();
			// The stored search text is cleared before clearSearch so a later onActivityCreated
			// does not restore it into the field.
			PropertyStore.getInstance().setProperty(
					"com.dub.app.directory_search_text", "");
			clearSearch();
		} else if (viewId == R.id.mycontacts_container_id) {
			filterPage(1);
			updateTabStyles(false);
			if (pager != null) {
				pager.setCurrentItem(1);
			}
		}

	}

	/**
	 * Two-page adapter that keeps its own title-keyed map of fragments so getItem, which the
	 * filter methods call directly, returns the same instances the pager shows.
	 */
	public class DirectoryPagerAdapter extends FragmentPagerAdapter {

		/**
		 * The titles double as keys in the fragments map and as page titles; their length sets the
		 * page count.
		 */
		private final String[] titles = { getString(R.string.directory_all_contacts),
				getString(R.string.directory_my_contacts) };
		private LinkedHashMap<String, Fragment> fragments = new LinkedHashMap<String, Fragment>();

		public DirectoryPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter may reuse a fragment the manager already holds, such as one
		 * restored after recreation, instead of calling getItem; recording whatever it returns
		 * keeps the map pointing at the attached instance.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(titles[position], fragment);
			return fragment;
		}

		/**
		 * On first use for a position, the fragment is created with the field's current text as
		 * its "query" argument and cached; later calls return the cached one, and the argument is
		 * not updated.
		 */
		@Override
		public Fragment getItem(int position) {

			String searchText = ((EditText) getActivity().findViewById(
					R.id.directory_search_id)).getText().toString();

			switch (position) {

			case 0:
				if (fragments.containsKey(titles[0])) {
					return fragments.get(titles[0]);
				}

				DirectoryFragment fragment = new DirectoryFragment();
				Bundle args = new Bundle();
				args.putInt("position", position);
				args.putString("query", searchText);
				fragment.setArguments(args);
				fragments.put(titles[0], fragment);
				return fragment;

			case 1:
				if (fragments.containsKey(titles[1])) {
					return fragments.get(titles[1]);
				}

				MyContactsDirectoryFragment frag = new MyContactsDirectoryFragment();
				Bundle arg = new Bundle();
				arg.putInt("position", position);
				arg.putString("query", searchText);
				frag.setArguments(arg);
				fragments.put(titles[1], frag);
				return frag;
			}
			// Any position other than 0 or 1 gets null, which makes the ContactListFragment
			// cast-and-call in the filter methods throw.
			return null;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		/**
		 * A position outside 0..1 throws ArrayIndexOutOfBoundsException from the array lookup.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

}
