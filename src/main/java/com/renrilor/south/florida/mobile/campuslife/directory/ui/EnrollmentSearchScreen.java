/*
 * Builds a class-search form from the configured scoping fields, fills its option lists from the
 * enrollment service, and turns the user's choices into a search request that opens the results
 * screen. On creation the configuration is parsed, the screen notes which extra option lists it
 * needs, and a terms task starts a chain: the terms task starts the option loaders, the subject
 * task then either runs the instruction-mode task or builds the form, and the last task in the
 * chain calls buildSearchFields. Loaded options live in the static term, subject and
 * instruction-mode maps and in PushNotificationStateStore, which spinners, value lookups and the
 * search request all read. Each form row carries its SearchField as its view tag, so reading,
 * enabling and submitting fields all go from the row view back to that object. A nesting counter
 * keeps the header progress indicator visible while any task that raised it is still running.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.campus.app.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AcademicCareerList.AcademicCareer;
import com.c.a.courses.CampusList.Campus;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Subjects;
import com.c.a.courses.Terms.Term;
import com.campus.app.modules.EnrollmentModule;
import com.ralrazo.ical.PlistParser;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.LabelComparator;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.ScoreComparator;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.SearchHost;
import com.renrilor.south.florida.mobile.campuslife.common.SearchRuleSet;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletEnrollmentScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Acts as its own listener for dismissals, clicks, spinner selections and radio changes, and as
 * the SearchHost through which the search rule set enables and disables fields by key.
 */
public class EnrollmentSearchScreen  extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener,
AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, SearchHost {

  /**
   * Last time chosen for each time button, keyed by the button's view id; static so it persists
   * across picker fragments, and cleared only in onDestroy.
   */
  private static final Map<Integer, Calendar> calendarCache = new HashMap<Integer, Calendar>(2);

  /**
   * Fields
   */

  private static class SearchField {
    /**
     * inputType holds one of these four values; createSearchRow, readFieldValue and
     * setFieldEnabled each switch on it, so a new type needs a case in all three.
     */
    static final int TEXT_TYPE = 1;
    static final int SELECT_TYPE = 3;
    static final int LABELED_TEXT_TYPE = 5;
    static final int BOOLEAN_TYPE = 7;

    /**
     * Set only by populateSpinner for rows whose options come from the service; onItemSelected
     * clears and refills it for the campus and academic-career rows.
     */
    public ArrayAdapter<CharSequence> adapter;
    public String key;
    public String label;
    public String hint;
    /**
     * For rows with inline options, the config value split on ';' and indexed by spinner position;
     * stays null for service-backed spinners, which is how readFieldValue routes them through
     * resolveValueCode.
     */
    public String[] options;
    public int inputType;
    /**
     * True when the config's "boolean" entry starts with "t"; doSearch then sends "Y" for a "true"
     * value and "F" for anything else.
     */
    boolean isBoolean;
    /**
     * Only fields whose config type starts with "s" can contribute to the search parameters in
     * doSearch.
     */
    boolean isSelect;
    /**
     * Only set for select rows other than termNo; such a row shows a button that opens a selector
     * screen instead of a spinner.
     */
    boolean searchable;
    String defaultValue;
    /**
     * Cleared by setFieldState("…","disable"); doSearch leaves disabled fields out of the search
     * parameters but still records them for validation.
     */
    public boolean enabled = true;
    SearchField() {
      this.searchable = false;
    }
  }

  // Implementation variables.

  private View[] searchViews;
  /**
   * Scrolled back to the top when the form is rebuilt and whenever the screen starts.
   */
  private ScrollView scrollPanel;
  /**
   * Service URL from the module definition; every loader task is given it.
   */
  private String searchUrl;

  private LayoutInflater layoutInflater;
  private LinearLayout searchContainer;
  /**
   * Set in onCreate when an instructionMode field is populated with no inline value; makes the
   * subject task chain into the instruction-mode task before building the form.
   */
  private boolean needsInstructionModeLoad = false;
  private boolean isSws = false;
  /**
   * Substring used to preselect a college: first word of the organization property, replaced by
   * the last non-blank "defaultselection" found while building fields.
   */
  private String defaultSelection;
  /**
   * Set in onCreate when an acadCareer field needs its options loaded; startOptionLoaders then
   * also runs the career task.
   */
  private boolean needsAcadCareerLoad = false;
  /**
   * Read from the module definition; when false the day and time containers stay hidden after the
   * form is built.
   */
  private boolean fullTimeRangeEnabled = true;
  private com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu popupMenu;
  /**
   * Searchable-field button whose selector screen was opened; onActivityResult writes the chosen
   * value onto it, and onStart resets it to null.
   */
  private View pendingSearchView;

  /**
   * Count of outstanding progress requests; each task's onPreExecute adds one and its
   * onPostExecute removes one.
   */
  private int progressDepth;

  private View progressView2;
  /**
   * The dialog currently shown by showErrorDialog; dismissClickListener clears it when that
   * dialog's button is pressed.
   */
  private Dialog errorDialog;

  /**
   * Validation and field-action rules loaded from a raw resource; doSearch checks its rules and
   * the change handlers ask it to apply actions.
   */
  private SearchRuleSet searchHelper;
  /**
   * Static so the static ExtraOptionsTask can pass it to buildSearchFields without a reference to
   * these fields on the screen.
   */
  private static PlistDict[] scopingFields;

  /**
   * Set from string resources in onCreate; used both as spinner entries and as markers that
   * doSearch leaves out of the parameters.
   */
  public static String noneLabel;
  public static String allLabel;

  /**
   * Term description to term number; a TreeMap, so descriptions are ordered by string comparison
   * and a repeated description keeps the last number put.
   */
  public static Map<String, String> termMap;

  /**
   * Subject description to subject code; codes that share a description are stored as one string
   * joined with "~~", e.g. "BIO~~BSC".
   */
  public static Map<String, String > subjectMap;

  /**
   * Instruction-mode label to code, copied from the store by ExtraOptionsTask.
   */
  public static Map<String, String> instructionModeMap;

  private DialogInterface.OnClickListener dismissClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Only the current error dialog is dismissed and forgotten; clicks from any other dialog
      // using this listener do nothing.
      if (dialog.equals(errorDialog)) {
        errorDialog.dismiss();
        errorDialog = null;
      }
    }
  };

  /**
   * Async Task which loads the Terms for the Search Screen.
   */

  private class TermsLoadTask extends EnrollmentsTask.TermsTask {

    /**
     * Held so the callbacks can check and update this specific screen, since they run after the
     * activity may have started finishing.
     */
    private EnrollmentSearchScreen screen;
    TermsLoadTask(EnrollmentSearchScreen screen, String courseUrl) {
      super(screen, courseUrl);
      this.screen = screen;
    }

    @Override
    protected List<Term> doInBackground(Object... params) {
      // The superclass does the load; the store's classSearchTerms list is then sorted and turned
      // into termMap entries on the background thread.
      List<Term> list = super.doInBackground(params);

      // -- map each term description to its term number.
      if (!PushNotificationStateStore.classSearchTerms.isEmpty()) {
        // Sorting first means that when two terms share a description, the one later in score
        // order is the number left in termMap.
        ListSorter.sortWith(PushNotificationStateStore.classSearchTerms, new ScoreComparator());
        String key;
        for (Term term : PushNotificationStateStore.classSearchTerms) {
          key = term.getTermDescr();
          termMap.put(key, term.getTermNo());
        }
      }

      return list;
    }

    protected void onPostExecute(Object data) {

      // Skipped once the activity is finishing, so a late result doesn't start more loads for a
      // closing screen.
      if (!screen.isFinishing()) {
        screen.setProgressVisible(false);
        // Continues the load chain: career and subject loads start only after termMap and the
        // selected term are available.
        screen.startOptionLoaders();
      }
    }

    @Override
    protected void onPreExecute() {
      // Raises the progress counter; the matching decrement happens in onPostExecute.
      screen.setProgressVisible(true);
    }
  }

  /**
   * InstructionModeTask
   *
   */
  private static class ExtraOptionsTask extends EnrollmentsTask.InstructionModesTask {

    /**
     * A static class, so it reaches the screen's static maps and scopingFields directly and the
     * screen only through this field.
     */
    private EnrollmentSearchScreen screen;
    LayoutInflater inflater;
    private LinearLayout container;
    ExtraOptionsTask(EnrollmentSearchScreen screen, LinearLayout container, LayoutInflater inflater, String courseUrl, String acadCareer, boolean refreshRequest) {
      super(screen, courseUrl, acadCareer, refreshRequest);
      this.screen = screen;
      this.container = container;
      this.inflater = inflater;
    }

    @Override
    protected Map<String, String> doInBackground(Object... params) {

      // After the superclass load, every entry of the store's shared value map is copied into
      // instructionModeMap through raw types.
      Map<String, String> map = super.doInBackground(params);

      // -- copy the loaded instruction modes into the screen's map.
      if (!PushNotificationStateStore.sharedValueMap.isEmpty()) {
        for (Map.Entry entry : PushNotificationStateStore.sharedValueMap.entrySet()) {
          ((Map) instructionModeMap).put(entry.getKey(), entry.getValue());
        }
      }

      return map;
    }

    protected void onPostExecute(Object data) {

      if (!screen.isFinishing()) {
        screen.setProgressVisible(false);
        // Last step of the chain when instruction modes are needed: the form is built only now, so
        // the instruction-mode spinner finds its map filled.
        screen.buildSearchFields(inflater, container, scopingFields);
        // The inflater reference is dropped once the form is built.
        inflater = null;
      }

    }

    @Override
    protected void onPreExecute() {
      screen.setProgressVisible(true);
    }
  }

  private static class CourseSetsTask extends EnrollmentsTask.AcadCareersTask {
    private String term2;
    CourseSetsTask(EnrollmentSearchScreen screen, LinearLayout container, String courseUrl, String schoolNumber, String termNo, boolean refreshRequest) {
      super(screen, courseUrl, schoolNumber, termNo, refreshRequest);
      // Term whose careers were requested; after the load its career set is copied into every
      // other term's set.
      term2 = termNo;
    }

    @Override
    protected Map<String, TreeSet<AcademicCareer>> doInBackground(Object... params) {
      Map<String, TreeSet<AcademicCareer>> map = super.doInBackground(params);

      // -- copy the careers loaded for this term into every known term.
      if (!PushNotificationStateStore.classSearchTerms.isEmpty()) {
        // The careers loaded for the requested term are added to every term's set, so switching
        // terms on the form still offers them; e.g. careers loaded for one term also appear under
        // each other term in classSearchTerms.
        TreeSet<AcademicCareer> items = PushNotificationStateStore.sortedTermItems.get(term2);
        String key;
        TreeSet<AcademicCareer> termItems;
        for (Term term : PushNotificationStateStore.classSearchTerms) {
          key = term.getTermNo();
          termItems = PushNotificationStateStore.sortedTermItems.get(key);
          if (termItems == null) {
            // A term without a set gets an empty one ordered by LabelComparator; it is fetched
            // again below because the put doesn't update the local variable.
            PushNotificationStateStore.sortedTermItems.put(key, new TreeSet<AcademicCareer>(new LabelComparator()));
          }
          termItems = PushNotificationStateStore.sortedTermItems.get(key);
          for (AcademicCareer item : items) {
            termItems.add(item);
          }
        }
      }

      return map;
    }

    /**
     * Deliberately empty: this task doesn't touch the form, which is built by the subject and
     * instruction-mode chain.
     */
    protected void onPostExecute(Object data) {
      // -- do nothing.
    }
  }

  /**
   * Async Task for loading all of the subjects options.
   */

  private class SubjectOptionsTask extends EnrollmentsTask.SubjectsTask {
    /**
     * An inner (non-static) class, so onPostExecute reads the screen's needsInstructionModeLoad
     * and searchUrl directly.
     */
    private EnrollmentSearchScreen screen;
    LayoutInflater inflater;
    private LinearLayout container;

    SubjectOptionsTask(EnrollmentSearchScreen screen, LinearLayout container, LayoutInflater inflater, String courseUrl, String institution, boolean refreshRequest) {
      super(screen, courseUrl, institution, refreshRequest);
      this.screen = screen;
      this.container = container;
      this.inflater = inflater;
    }

    @Override
    protected List<Subjects.SubjectEntry> doInBackground(Object... params) {
      // After the superclass load, each subject in the store is merged into subjectMap by
      // description.
      List<Subjects.SubjectEntry> list = super.doInBackground(params);

      // -- map each subject description to its code; codes sharing a description are joined with "~~".
      if (!PushNotificationStateStore.subjects.isEmpty()) {
        String key, code, tmp;
        for (Subjects.SubjectEntry item : PushNotificationStateStore.subjects) {
          if (item != null) {
            key = item.getSubjectDescr();
            code = item.getSubject();

            // Entries with a blank code or description are skipped so neither empty keys nor empty
            // codes reach the map.
            if (CommonUtils.isBlank(code) || CommonUtils.isBlank(key)) {
              continue;
            }

            // A second code for an existing description is appended after "~~": "BIO" then "BSC"
            // for "Biology" leaves "BIO~~BSC".
            if (subjectMap.containsKey(key)) {
              tmp = subjectMap.get(key);
              if (!CommonUtils.isBlank(tmp)) {
                code = tmp + "~~" + code;
              }
            }

            subjectMap.put(key, code);
          }
        }
      }

      return list;
    }

    protected void onPostExecute(Object data) {
    
      if (!screen.isFinishing()) {
        screen.setProgressVisible(false);
        // When instruction modes are needed the form is built by that task instead, so it isn't
        // built twice.
        if (needsInstructionModeLoad) {
          new ExtraOptionsTask(screen, container, inflater, searchUrl, null, false).execute();
        }
        else {
          screen.buildSearchFields(inflater, container, scopingFields);
        }
        inflater = null;
      }
    }

    @Override
    protected void onPreExecute() {
      screen.setProgressVisible(true);
    }
  }

  /**
   * Utility Methods
   */

  /**
   * Given a label and information about the type of the field- indicating if it's a text field, spinner or a check box,
   * generate the appropriately parameterized view container.
   * 
   * @return The view added to the container.
   */

  private View createSearchRow(LayoutInflater inflater, LinearLayout container, final SearchField field, String label, String hint, int viewType) {

    Spinner spinner;
    EditText editText;
    CheckBox checkBox;
    String[] options;
    // The row layout holds every widget kind hidden; the switch below shows only the widget for
    // this viewType.
    View v = inflater.inflate(R.layout.widget_enrollment_search, null);
    // setOnClickListener marks the row clickable even with a null listener, so taps on the row
    // body are taken by the row itself.
    v.setOnClickListener(null);
    TextView view = (TextView) v.findViewById(R.id.search_request_text);
    view.setVisibility(View.VISIBLE);
    view.setText(CommonUtils.isBlank(label) ? "" : label);

    switch (viewType) {
      case SearchField.TEXT_TYPE:
      case SearchField.LABELED_TEXT_TYPE:
        editText = (EditText) v.findViewById(R.id.search_request_edittext);
        editText.setVisibility(View.VISIBLE);
        // The hint is kept on the field; a hint of "email" or "phone" (any case) also picks the
        // matching keyboard type.
        field.hint = hint;
        if (!CommonUtils.isBlank(hint))
          editText.setHint(hint);
        if ("email".equalsIgnoreCase(hint))
          editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        else if ("phone".equalsIgnoreCase(hint))
          editText.setInputType(InputType.TYPE_CLASS_PHONE);
        break;
      case SearchField.SELECT_TYPE:
        if (field.searchable) {
          String key;
          // The shared string list is cleared for each searchable row, so after the form is built
          // it holds the entries of the last searchable row created.
          PushNotificationStateStore.stringList.clear();
          if (!field.key.equalsIgnoreCase("subject")) {
            // For keys other than subject the entries are the config value split on ';', e.g.
            // "Open;Closed" gives two entries.
            field.options = hint == null ? new String[] {} : hint.split(";");
            for (String value : field.options) {
              PushNotificationStateStore.stringList.add(value);
            }
          }
          else {
            // Each subject code becomes an entry "CODE - Description"; a joined value "BIO~~BSC"
            // for "Biology" yields "BIO - Biology" and "BSC - Biology", and codes separated by '|'
            // are split the same way with the regex in valueSeparator.
            for (String value : subjectMap.keySet()) {
              key = subjectMap.get(value);
              if (key.contains("|")) {
                options = key.split(valueSeparator);
                for (int i = 0; i < options.length; i++) {
                  key = options[i] +  " - " + value;
                  if (!PushNotificationStateStore.stringList.contains(key)) {
                    PushNotificationStateStore.stringList.add(key);
                  }
                }
              }
              else if (key.contains("~~")) {
                options = key.split("~~");
                for (int i = 0; i < options.length; i++) {
                  key = options[i] +  " - " + value;
                  if (!PushNotificationStateStore.stringList.contains(key)) {
                    PushNotificationStateStore.stringList.add(key);
                  }
                }
              }
              else {
                key = key +  " - " + value;
                if (!PushNotificationStateStore.stringList.contains(key)) {
                  PushNotificationStateStore.stringList.add(key);
                }
              }
            }
          }

          Button button = (Button) v.findViewById(R.id.searchable_spinner);
          button.setOnClickListener(this);
          // The key tag lets onClick find this field's label when the button is tapped.
          button.setTag(field.key);
          button.setVisibility(View.VISIBLE);
        }
        // -- options loaded from the service.
        else if (CommonUtils.isBlank(hint) && isSearchKey(field.key)) {
          spinner = (Spinner) v.findViewById(R.id.search_request_spinner);
          spinner.setVisibility(View.VISIBLE);

          // -- populate the spinner with cached data.
          populateSpinner(field, spinner, null);

          spinner.setOnItemSelectedListener(this);
          spinner.setTag(field.key);
        }
        // -- set up the options as usual.
        else {
          spinner = (Spinner) v.findViewById(R.id.search_request_spinner);
          spinner.setVisibility(View.VISIBLE);

          // Inline options: readFieldValue later returns field.options at the selected position,
          // so the adapter must be built from the same array.
          field.options = hint == null ? new String[] {} : hint.split(";");
          ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.holo_simple_spinner_item, field.options);
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          spinner.setAdapter(adapter);
        }
        break;
      case SearchField.BOOLEAN_TYPE:
        checkBox = (CheckBox) v.findViewById(R.id.search_request_checkbox);
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setTag(field.key);
        break;
    }

    // Every row's tag is its SearchField; rows are appended in configuration order.
    v.setTag(field);
    container.addView(v, container.getChildCount());
    return v;

  }

  /**
   * Given a check view and its underlying field, extract the current value in a normalized String form.
   * 
   * @return The String form representation of the Search Field's value.
   */

  private String readFieldValue(SearchField field, View view) {

    String label;
    String key;
    String outVal, tmp;
    int index;
    String value = "";
    // Every row reads its value as a string; booleans become "true"/"false" and selects resolve to
    // codes where the options came from the service.
    switch (field.inputType) {
      case SearchField.TEXT_TYPE:
      case SearchField.LABELED_TEXT_TYPE:
        return ((EditText) view.findViewById(R.id.search_request_edittext)).getText().toString();

      case SearchField.BOOLEAN_TYPE:
        return (((CheckBox) view.findViewById(R.id.search_request_checkbox)).isChecked()) ? "true" : "false";

      case SearchField.SELECT_TYPE:
        if (field.searchable) {
          // For searchable rows the value is the button text the selector screen set; only subject
          // rows are translated further.
          label = ((Button) view.findViewById(R.id.searchable_spinner)).getText().toString();
          if (!field.key.equalsIgnoreCase("subject")) {
            return label;
          }


          key = null;
          // A subject label "BSC - Biology" is split into key "BSC" and label "Biology"; index + 3
          // skips the " - " separator.
          if ((index = label.indexOf(" - ")) > -1) {
            key = label.substring(0, index);
            label = label.substring(index + 3);
          }

          label = label.trim();

          value = subjectMap.get(label);

          // A single code, an unknown subject, or a label with no code prefix returns the map
          // value as is.
          if (CommonUtils.isBlank(value) || value.indexOf("~~") == -1 || CommonUtils.isBlank(key)) {
            return value;
          }

          // -- the saved value holds several codes for this subject; pick the one in the chosen label.
          String[] options = value.split("~~");

          outVal = null;
          // For a joined value "BIO~~BSC" and key "BSC", the first code contained in the key,
          // "BSC", is returned.
          for (int i = 0; i < options.length; i++) {
            tmp = options[i];
            if (key.contains(tmp)) {
              outVal = tmp;
              break;
            }
          }

          // With no contained code the whole joined string is returned.
          return (outVal != null) ? outVal : value;

        }

        Spinner spinner = (Spinner) view.findViewById(R.id.search_request_spinner);
        if (spinner == null)
          return "";

        // Service-backed spinners show descriptions, so the selected label is turned into its
        // code; no selection yields null.
        if (isSearchKey(field.key) && field.options == null) {
          return ((spinner.getSelectedItem() != null) ? resolveValueCode(field, spinner.getSelectedItem().toString(), null) : null);
        }

        // Inline options: the selected position indexes the same array the adapter was built from.
        return field.options[spinner.getSelectedItemPosition()];

      default:
        return "";

    }

  }

  /**
   * Utility method for resolving terms, colleges, campuses, subjects, instruction modes and academic careers to their
   * associated codes.
   *
   * @return The code for the specified value, the value itself for the none and all labels, or null.
   */

  private String resolveValueCode(SearchField searchField, String value, RadioGroup radioGroup) {
    TreeSet<AcademicCareer> items;
    // For subject, instruction mode, academic career, college and campus, the None and All labels
    // come back unchanged so doSearch can recognise and drop them.
    if (searchField.key.equalsIgnoreCase("subject")) {
      if (value.equalsIgnoreCase(noneLabel))
        return value;

      if (value.equalsIgnoreCase(allLabel))
        return value;

      return subjectMap.get(value);
    }

    // -- check for instruction mode.
    if (searchField.key.equalsIgnoreCase("instructionMode")) {
      if (value.equalsIgnoreCase(noneLabel))
        return value;

      if (value.equalsIgnoreCase(allLabel))
        return value;

      return instructionModeMap.get(value);
    }

    // -- with special handling for acad career.
    if (searchField.key.equalsIgnoreCase("acadCareer")) {
      if (value.equalsIgnoreCase(noneLabel))
        return value;

      if (value.equalsIgnoreCase(allLabel))
        return value;

      // Careers are looked up in the set for the currently selected term and matched by
      // description ignoring case; no set or no match gives null.
      items = PushNotificationStateStore.sortedTermItems.get(PushNotificationStateStore.selectedTerm.getTermNo());
      if (items == null) {
        return null;
      }

      String desc;
      for (AcademicCareer item : items) {
        desc = item.getDescription();
        if (CommonUtils.isBlank(desc)) {
          continue;
        }

        if (desc.equalsIgnoreCase(value)){
          return item.getCode();
        }
      }

      return null;
    }

    if (searchField.key.equalsIgnoreCase("termNo")) {
      // Without a radio group the value is a term description looked up directly; with one, the
      // checked button's text is trimmed first because buttons are labelled with a leading space.
      if (radioGroup == null) {
        return termMap.get(value);
      }

      RadioButton rb = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
      if (rb != null) {
        String s = rb.getText().toString();
        if (!CommonUtils.isBlank(s)) {
          return termMap.get(s.trim());
        }
      }

    }
    
    // -- check for college handling.
    else if (searchField.key.equalsIgnoreCase("college")) {
      if (value.equalsIgnoreCase(noneLabel))
        return value;

      if (value.equalsIgnoreCase(allLabel))
        return value;

      // -- only do the search if this map is populated.
      if (PushNotificationStateStore.sortedFilterSets.isEmpty())
        return null;

      TreeSet<Campus> set = PushNotificationStateStore.sortedFilterSets.get(value);
      if (set != null) {
        for (Campus c : set) {
          // -- return the first one.
          return c.getDistrictCode();      
        }
      }

    }
    else if (searchField.key.equalsIgnoreCase("campus")) {
      if (value.equalsIgnoreCase(noneLabel))
        return value;

      if (value.equalsIgnoreCase(allLabel))
        return value;

      // A campus description maps to its campus through the flat campus map; the campus name is
      // what is sent.
      if (PushNotificationStateStore.sortedFilterMap.isEmpty())
        return null;

      Campus c = PushNotificationStateStore.sortedFilterMap.get(value);
      return c != null ? c.getCampusName() : null;
    }

    return null;
  }

  /**
   * Fill the field's spinner, or the radio group for the term field, with the cached options for its key.
   */

  private void populateSpinner(SearchField field, Spinner spinner, RadioGroup radioGroup) {

    // A new adapter is created for each spinner, so repeated calls don't stack entries; with no
    // spinner the existing adapter is reused.
    if (spinner != null) {
      field.adapter = new ArrayAdapter<CharSequence>(this, R.layout.holo_simple_spinner_item);
      field.adapter.setDropDownViewResource(R.layout.widget_spinner_text);
      spinner.setAdapter(field.adapter);
    }

    if (field.key.equalsIgnoreCase("subject")) {
      if (spinner != null) {
        spinner.setPrompt(getString(R.string.select) + " " + field.label);
      }
      // None comes first, then descriptions in the map's sorted order, which resolveValueCode maps
      // back to codes.
      field.adapter.add(noneLabel);
      for (String key : subjectMap.keySet()) {
        field.adapter.add(key);
      }
    }
    else if (field.key.equalsIgnoreCase("acadCareer")) {
      if (spinner != null) {
        spinner.setPrompt(getString(R.string.select) + " " + field.label);
      }
      TreeSet<AcademicCareer> items = PushNotificationStateStore.sortedTermItems.get(PushNotificationStateStore.selectedTerm.getTermNo());
      if (items != null) {
        // All is offered only when the selected term has more than one career.
        if (items.size() > 1)
          field.adapter.add(allLabel);

        for (AcademicCareer item : items) {
          field.adapter.add(item.getDescription());
        }
      }
    }
    else if (field.key.equalsIgnoreCase("instructionMode")) {
      if (spinner != null) {
        spinner.setPrompt(getString(R.string.select) + " " + field.label);
      }
      field.adapter.add(noneLabel);
      for (String key : instructionModeMap.keySet()) {
        field.adapter.add(key);
      }
    }
    else if (field.key.equalsIgnoreCase("termNo")) {
      RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

      // -- position of the current term, or the first one if it isn't listed.
      int selected = 0;
      boolean found = false;
      String s;
      for (Term term : PushNotificationStateStore.classSearchTerms) {
        s = term.getTermNo();
        if (!CommonUtils.isBlank(s) && s.equalsIgnoreCase(PushNotificationStateStore.selectedTerm.getTermNo())) {
          found = true;
          break;
        }
        selected++;
      }
      if (!found) {
        selected = 0;
      }

      int index = 0;
      for (Term term : PushNotificationStateStore.classSearchTerms) {
        if (radioGroup != null) {
          // Each radio button's id is its position, which lets onResume check the current term
          // with findViewById(index).
          RadioButton rb = (RadioButton) layoutInflater.inflate(R.layout.widget_radio_button_item, null);
          if (rb != null) {
            rb.setId(index);
            if (selected == index) {
              rb.setChecked(true);
            }
            rb.setText(" " + term.getTermDescr());
            rb.setTextColor(Color.BLACK);
            radioGroup.addView(rb, index, params);
            index++;
          }
          continue;
        }
        // Spinner entries follow the same term order, so the position found above selects the
        // current term.
        field.adapter.add(term.getTermDescr());
      }

      if (radioGroup == null && spinner != null) {
        spinner.setPrompt(getString(R.string.select) + " " + field.label);
        spinner.setSelection(selected);
      }
    }
    else if (field.key.equalsIgnoreCase("college")) {
      if (spinner != null) {
        spinner.setPrompt(getString(R.string.select) + " " + field.label);
      }
      if (!PushNotificationStateStore.sortedFilterSets.isEmpty()) {
        if (PushNotificationStateStore.sortedFilterSets.size() > 1)
          field.adapter.add(allLabel);

        // -- preselect the first college matching the default selection.
        int selection = 0;
        // Picks the adapter position of the first college whose name contains defaultSelection,
        // ignoring case; with All at position 0 and colleges "Arts", "Science", a default of "sci"
        // selects 2.
        for (String key : PushNotificationStateStore.sortedFilterSets.keySet()) {
          if (!CommonUtils.isBlank(defaultSelection) && selection == 0 && key.toLowerCase().contains(defaultSelection.toLowerCase())) {
            selection = field.adapter.getCount();
          }
          field.adapter.add(key);
        }

        if (spinner != null) {
          spinner.setSelection(selection);
        }
      }
    }
    else if (field.key.equalsIgnoreCase("campus")) {
      if (spinner != null) {
        spinner.setPrompt(getString(R.string.select) + " " + field.label);
      }
      // With exactly one college its campuses are listed, None first when there are several;
      // otherwise every campus in the flat map is listed, with All when there is more than one.
      if (!PushNotificationStateStore.sortedFilterSets.isEmpty() && PushNotificationStateStore.sortedFilterSets.size() == 1) {
        for (TreeSet<Campus> set : PushNotificationStateStore.sortedFilterSets.values()) {
          if (PushNotificationStateStore.sortedFilterSets.size() == 1 && set.size() > 1)
            field.adapter.add(noneLabel);

          if (PushNotificationStateStore.sortedFilterSets.size() > 1)
            field.adapter.add(allLabel);

          for (Campus c : set) {
            field.adapter.add(c.getCampusDescr());
          }
        }
      }
      else if (!PushNotificationStateStore.sortedFilterMap.isEmpty()) {
        if (PushNotificationStateStore.sortedFilterMap.size() > 1)
          field.adapter.add(allLabel);

        for (Campus c : PushNotificationStateStore.sortedFilterMap.values()) {
          field.adapter.add(c.getCampusDescr());
        }
      }
    }
  }

  /**
   * Show the header's overflow popup with the 'reset' option.
   * 
   * @param button - The source control.
   */

  private void showResetMenu(View button) {

    // The menu's single entry uses the same reset string that onClick's popup_list_item_id case
    // compares against; failures to show the menu are printed and ignored.
    try {
      popupMenu = com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu.create(this);
      String[] menu = new String[] { getString(R.string.enrollment_search_reset) };
      popupMenu.setItems(menu);
      popupMenu.showWithOffset(button);
    }
    catch (Exception e) {
      com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
    }

  }

  /**
   * Find the term field value among the search fields and launch the course planner with it.
   */

  private void launchPlanner(View[] views) {

    String field;
    String termCode = null;
    // The last select field keyed termNo with a non-blank value supplies the term passed to the
    // planner.
    for (int i = 0; i < views.length; i++) {
      if (views[i] == null)
        continue;

      SearchField tmp = (SearchField) views[i].getTag();

      field = readFieldValue(tmp, views[i]);
      if (tmp.isSelect && !CommonUtils.isBlank(field) && tmp.key.equalsIgnoreCase("termNo")) {
        termCode = field;
      }
    }

    // -- launch the course planner.
    Intent intent = new Intent(this, EnrollmentPlannerScreen.class);
    if (!CommonUtils.isBlank(termCode)) {
      intent.putExtra("com.dub.app.class.termNo", termCode);
    }

    // The academic career always comes from the currently selected term, whether or not a term
    // field was found.
    intent.putExtra("com.dub.app.class.acadCareer", PushNotificationStateStore.selectedTerm.getAcadCareer());
    intent.putExtra("track", "My Planner");
    startActivity(intent);

    Analytics.getInstance().trackScreen("My Planner");
  }

  /**
   * Parse an Enrollment XML search configuration.
   * 
   * @param xmlConfig - The raw file contents of an Enrollment XML search configuration.
   * @return The parsed search configuration, or null if the contents are blank.
   */

  public static PlistDict parseConfig(String xmlConfig) {

    // Blank input yields null; the text is turned into bytes with the platform default charset and
    // the stream is closed even if parsing throws.
    if (!CommonUtils.isBlank(xmlConfig)) {
      ByteArrayInputStream stream = null;
      try {
        stream = new ByteArrayInputStream(xmlConfig.getBytes());
        return new PlistParser().parse(stream);
      }
      finally {
        Util.closeQuietly(stream);
      }
    }

    return null;
  }

  private void showErrorDialog(String msg) {

    // Only the OK button is labelled; its click goes to dismissClickListener, which dismisses and
    // forgets this dialog.
    errorDialog = DialogFactory.createTwoButtonDialog(this, msg, getString(R.string.ok), null, dismissClickListener);
    errorDialog.show();
  }

  /**
   * Enable or disable the start & end time buttons.
   */
  private void setTimeButtonsEnabled(boolean status) {

    View v;
    v = (status) ? findViewById(R.id.starttime_search) : findViewById(R.id.starttime_search);
    // Both time buttons always receive the same enabled state.
    v.setEnabled(status);
    v = findViewById(R.id.endtime_search);
    v.setEnabled(status);
  }

  /**
   * Enable or disable the day checkboxes.
   */

  private void setDayCheckboxesEnabled(boolean status) {

    View v;
    // All seven day checkboxes receive the same state, which is why doSearch checks only the first
    // one.
    v = (status) ? findViewById(R.id.day_checkbox1_id) : findViewById(R.id.day_checkbox1_id);
    v.setEnabled(status);
    v = findViewById(R.id.day_checkbox2_id);
    v.setEnabled(status);
    v = findViewById(R.id.day_checkbox3_id);
    v.setEnabled(status);
    v = findViewById(R.id.day_checkbox4_id);
    v.setEnabled(status);
    v = findViewById(R.id.day_checkbox5_id);
    v.setEnabled(status);
    v = findViewById(R.id.day_checkbox6_id);
    v.setEnabled(status);
    v = findViewById(R.id.day_checkbox7_id);
    v.setEnabled(status);

  }

  /**
   * Build the search parameters from the screen's fields and launch the results subscreen of Course Search.
   */

  private void doSearch(View[] data) {

    // Two collections are built: node holds every field value for rule validation, while set holds
    // only the parameters actually sent in the request.
    Hashtable set = new Hashtable();

    // Results from an earlier search are cleared before the new request is built.
    if (ClassesScreen.classRecords != null){
      ClassesScreen.classRecords.clear();
    }

    JsonRecord node = new JsonRecord(new Hashtable());
    if (!CommonUtils.isBlank(EnrollmentScreen.getInstitutionId())) {
      node.setString("institution", EnrollmentScreen.getInstitutionId());
      set.put("institution", EnrollmentScreen.getInstitutionId());
    }

    // -- retrieve the current academic career (if any).
    String acadCareer = PushNotificationStateStore.selectedTerm.getAcadCareer();
    boolean add = true;

    SearchField field;
    String value = null;
    String termCode = null;
    for (int i = 0; i < data.length; i++) {
      if (data[i] == null)
        continue;
      
      field = (SearchField) data[i].getTag();      
      value = readFieldValue(field, data[i]);

      // Every field goes into node, including disabled fields and None/All values, so validation
      // rules see the whole form.
      node.setString(field.key, value);

      if (field.key.equalsIgnoreCase("termNo")) {
        termCode = value;
      }

      if (field.key.equalsIgnoreCase("acadCareer")) {
        add = false;
      }

      // Only enabled select fields with a real value become parameters; blank, None and All mean
      // "no filter" and are left out.
      if (field.isSelect && field.enabled && !CommonUtils.isBlank(value) && !value.equalsIgnoreCase(noneLabel) && !value.equals(allLabel)) {
        if (field.isBoolean) {
          value = (value.equalsIgnoreCase("true")) ? "Y" : "F";
        }
        set.put(field.key, value);
      }
    }
    
    // -- append the acad career info if the screen has no academic career field.
    if (add && !CommonUtils.isBlank(acadCareer)) {
      set.put("acadCareer", acadCareer);
    }
    
    // Days are sent only while the day checkboxes are enabled; a day is sent as "Y" when checked
    // and omitted otherwise.
    boolean dayOfWeeksEnabled = findViewById(R.id.day_checkbox1_id).isEnabled();
    boolean monday = ((CheckBox) findViewById(R.id.day_checkbox1_id)).isChecked();
    boolean tuesday = ((CheckBox) findViewById(R.id.day_checkbox2_id)).isChecked();
    boolean wednesday = ((CheckBox) findViewById(R.id.day_checkbox3_id)).isChecked();
    boolean thursday = ((CheckBox) findViewById(R.id.day_checkbox4_id)).isChecked();
    boolean friday = ((CheckBox) findViewById(R.id.day_checkbox5_id)).isChecked();
    boolean saturday = ((CheckBox) findViewById(R.id.day_checkbox6_id)).isChecked();
    boolean sunday = ((CheckBox) findViewById(R.id.day_checkbox7_id)).isChecked();

    // -- only set the day values if the day checkboxes are enabled.
    if (monday && dayOfWeeksEnabled) {
      node.setString("monday", "Y");
      set.put("monday", "Y");
    }

    if (tuesday && dayOfWeeksEnabled) {
      node.setString("tuesday", "Y");
      set.put("tuesday", "Y");
    }

    if (wednesday && dayOfWeeksEnabled) {
      node.setString("wednesday", "Y");
      set.put("wednesday", "Y");
    }

    if (thursday && dayOfWeeksEnabled) {
      node.setString("thursday", "Y");
      set.put("thursday", "Y");
    }

    if (friday && dayOfWeeksEnabled) {
      node.setString("friday", "Y");
      set.put("friday", "Y");
    }

    if (saturday && dayOfWeeksEnabled) {
      node.setString("saturday", "Y");
      set.put("saturday", "Y");
    }

    if (sunday && dayOfWeeksEnabled) {
      node.setString("sunday", "Y");
      set.put("sunday", "Y");
    }
    
    // Time buttons hold text such as "09:30 AM" from TimePickerFragment; blank or disabled buttons
    // add nothing.
    Button gen = (Button) findViewById(R.id.starttime_search);
    if (gen != null && gen.isEnabled()) {
      value = gen.getText().toString();
      if (!CommonUtils.isBlank(value)) {
        node.setString("startTime", value.trim());
        set.put("startTime", value.trim());
      }
    }

    gen = (Button) findViewById(R.id.endtime_search);
    if (gen != null && gen.isEnabled()) {
      value = gen.getText().toString();
      if (!CommonUtils.isBlank(value)) {
        node.setString("endTime", value.trim());
        set.put("endTime", value.trim());
      }
    }

    // classType is always sent as "Y"; the parameters are then stored as the shared request under
    // "searchparameters", and failures there are printed and ignored.
    set.put("classType", "Y");
    PushNotificationStateStore.classSearchRequest = new JsonRecord(new Hashtable());
    try {
      PushNotificationStateStore.classSearchRequest.setTable("searchparameters", set);
    }
    catch (Throwable pe) {
      com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(pe);
    }
    String s = PushNotificationStateStore.classSearchRequest.toString();
    Log.e(" Search Criteria == ", s);

    String dlg = getString(R.string.add_enrollment_title);

    // When a term was chosen, selectedTerm switches to the matching entry in terms; otherwise the
    // selected term's number is sent, so a term is passed whenever one is selected.
    boolean bTerm = !CommonUtils.isBlank(termCode);

    if (bTerm) {
      dlg = (TabletHelper.isTablet(this)) ? getString(R.string.search_result_title) : dlg;
      // -- set the selected term as the current one.
      for (int i = 0; i < PushNotificationStateStore.terms.size(); i++) {
        Term  term = PushNotificationStateStore.terms.get(i);
        if (term.getTermNo().equalsIgnoreCase(termCode)) {
          PushNotificationStateStore.selectedTerm = term;
          break;
        }
      }
    }
    else 
      termCode = PushNotificationStateStore.selectedTerm.getTermNo();
    
    Intent courses = null;
    Log.e(" DoSearch -- ", " mTitle = "+ dlg);
    // With validation rules, a failing form shows the rule set's message and nothing is launched.
    if (searchHelper.hasValidationRules()) {
      if (!searchHelper.matchesValidationRules(node, PushNotificationStateStore.classSearchRequest)) {
        showErrorDialog(searchHelper.getFailureMessage());        
        return;
      }

      // On tablets the results screen is handed back as result 1000 and this screen finishes; on
      // phones the results screen is started, with "SWS" or "A" as the enrollment mode.
      if (TabletHelper.isTablet(this)) {
        courses = new Intent(this, TabletEnrollmentScreen.class);

        if (!CommonUtils.isBlank(termCode)) {
          courses.putExtra("com.dub.app.class.termNo", termCode);
        }

        courses.putExtra("com.dub.app.banner_title", dlg);
        courses.putExtra("track", "Course Registration");
        setResult(1000, courses);
        this.hideKeyboard();
        finish();
      }
      else {
        courses = new Intent(this, ClassesScreen.class);
        courses.putExtra("com.dub.app.class.enroll", (isSws) ? "SWS" : "A");
        courses.putExtra("com.dub.app.banner_title", dlg);
        if (!CommonUtils.isBlank(termCode)) {
          courses.putExtra("com.dub.app.class.termNo", termCode);
        }
        courses.putExtra("track", "Search Courses");
        this.hideKeyboard();
        startActivity(courses);
      }
    }
    else {
      // Same navigation as above when there are no validation rules; here the tablet path returns
      // before the analytics call below.
      if (TabletHelper.isTablet(this)) {
        courses = new Intent(this, TabletEnrollmentScreen.class);

        if (!CommonUtils.isBlank(termCode)) {
          courses.putExtra("com.dub.app.class.termNo", termCode);
        }

        courses.putExtra("track", "Course Registration");

        courses.putExtra("com.dub.app.banner_title", dlg);
        setResult(1000, courses);
        this.hideKeyboard();
        finish();
        return;
      }
      else {
        courses = new Intent(this, ClassesScreen.class);
        courses.putExtra("com.dub.app.class.enroll", (isSws) ? "SWS" : "A");
        courses.putExtra("com.dub.app.banner_title", dlg);

        if (!CommonUtils.isBlank(termCode)) {
          courses.putExtra("com.dub.app.class.termNo", termCode);
        }

        courses.putExtra("track", "Search Courses");

        this.hideKeyboard();
        startActivity(courses);
      }
    }

    Analytics.getInstance().trackScreen("Search Courses");
  }

  /**
   * Reports whether loaded data backs a service key; e.g. an empty subjectMap makes
   * buildSearchFields turn the subject field into a plain text field.
   */
  private boolean hasOptions(String key) {
    if (key.equalsIgnoreCase("termNo") && termMap.isEmpty()) {
      return false;
    }
    else if (key.equalsIgnoreCase("college") && PushNotificationStateStore.sortedFilterSets.isEmpty()) {
      return false;
    }
    else if (key.equalsIgnoreCase("campus") && PushNotificationStateStore.sortedFilterMap.isEmpty()) {
      return false;
    }
    else if (key.equalsIgnoreCase("subject") && subjectMap.isEmpty()) {
      return false;
    }
    else if (key.equalsIgnoreCase("instructionMode") && instructionModeMap.isEmpty()) {
      return false;
    }
    else if (key.equalsIgnoreCase("acadCareer") && PushNotificationStateStore.sortedTermItems.isEmpty()) {
      return false;
    }

    return true;
  }

  private void startOptionLoaders() {
    // The career task only fills the career store and doesn't rebuild the form; the subject task
    // always runs and leads to buildSearchFields.
    if (needsAcadCareerLoad) {
      new CourseSetsTask(this, searchContainer, searchUrl, EnrollmentScreen.getInstitutionId(), PushNotificationStateStore.selectedTerm.getTermNo(), false).execute();
    }

    new SubjectOptionsTask(this, searchContainer, layoutInflater, searchUrl, EnrollmentScreen.getInstitutionId(), false).execute();
  }
  /**
   * Given a field key and a view status value, run a search on the key to locate the corresponding search field. If it
   * exists, either enable, or disable it, based on the value of the 'status' parameter.
   */

  @Override
  public void setFieldState(String key, String status) {

    boolean on;

    // run enable / disable time picker logic.
    if (key.equalsIgnoreCase(TIME_PICKER_KEY)) {
      // For the time and day keys, "disable" (any case) disables and any other status enables.
      on = status.equalsIgnoreCase("disable");
      if (on) {
        setTimeButtonsEnabled(false);
      }
      else {
        setTimeButtonsEnabled(true);
      }

      return;
    }

    if (key.equalsIgnoreCase(DAY_LIST_KEY)) {
      on = status.equalsIgnoreCase("disable");
      if (on) {
        setDayCheckboxesEnabled(false);
      }
      else {
        setDayCheckboxesEnabled(true);
      }

      return;
    }

    SearchField field;
    // For other keys only the first row with that key is changed, and only for "enable" or
    // "disable"; any other status leaves it as is.
    for (int i = 0; i < searchViews.length; i++) {
      if (searchViews[i] == null)
        continue;

      field = ((SearchField) searchViews[i].getTag());
      if (field.key.equalsIgnoreCase(key)) {
        if (status.equalsIgnoreCase("disable")) {
          field.enabled = false;
          setFieldEnabled(field, searchViews[i], false);
        }
        else if (status.equalsIgnoreCase("enable")) {
          field.enabled = true;
          setFieldEnabled(field, searchViews[i], true);
        }
        // Otherwise, just ignore.
        return;
      }
    }

  }

  private void setFieldEnabled(SearchField field, View v, boolean status) {

    View fieldView;
    boolean multiSelectSwitch = false;

    switch (field.inputType) {
      case SearchField.BOOLEAN_TYPE:
        fieldView = v.findViewById(R.id.search_request_checkbox);
        break;

      case SearchField.SELECT_TYPE:
        // A term field with one to three terms is treated as a radio group, so the group is
        // toggled instead of a spinner.
        multiSelectSwitch = field.key.equalsIgnoreCase("termNo") && !termMap.isEmpty() && termMap.size() <= 3;
        if (multiSelectSwitch) {
          RadioGroup group = (RadioGroup) v.findViewById(R.id.search_radio_group);
          if (group != null)
            group.setEnabled(status);
          return;
        }

        // Plain selects toggle their spinner; searchable selects fall through to toggle their
        // selector button.
        if (!field.searchable) {
          Spinner spinner = (Spinner) v.findViewById(R.id.search_request_spinner);
          if (spinner != null)
            spinner.setEnabled(status);
          return;
        }
        else {
          fieldView = v.findViewById(R.id.searchable_spinner);
        }
        break;

      case SearchField.TEXT_TYPE:
      case SearchField.LABELED_TEXT_TYPE:
        fieldView = v.findViewById(R.id.search_request_edittext);
        break;

      default:
        // Any other input type is left unchanged.
        return;
    }

    fieldView.setEnabled(status);

  }

  private void buildSearchFields(LayoutInflater inflater, LinearLayout container, PlistDict[] scopingFields) {

    if (scopingFields != null && scopingFields.length > 0) {
      // One slot per configured field, index-aligned with scopingFields; hidden fields leave their
      // slot null, which is why every loop over searchViews skips nulls.
      searchViews = new View[scopingFields.length];

      for (int i = 0; i < scopingFields.length; i++) {

        PlistDict entry = scopingFields[i];
        String visible = entry.getString("visible");
        // A field is shown when "visible" is blank or starts with "t".
        if (CommonUtils.isBlank(visible) || visible.startsWith("t")) {
          SearchField field = new SearchField();
          field.label = entry.getString("displayString");
          field.key = entry.getString("key");
          String s = entry.getString("boolean");
          field.defaultValue = entry.getString("defaultselection");
          // A non-blank defaultselection replaces the organization default, so the last such field
          // wins.
          if (!CommonUtils.isBlank(field.defaultValue))
            defaultSelection = field.defaultValue;

          field.isBoolean = !CommonUtils.isBlank(s) && s.startsWith("t");

          boolean b = !CommonUtils.isBlank(s) && s.startsWith("t");

          s = entry.getString("type");

          field.isSelect = !CommonUtils.isBlank(s) && s.startsWith("s");
          s = entry.getString("populated");
          boolean unpopulated = CommonUtils.isBlank(s) || s.startsWith("f");
          // Unpopulated fields become text fields (labeled when they have a label); populated ones
          // become selects, and a boolean field overrides both.
          field.inputType = (!CommonUtils.isBlank(field.label) && unpopulated) ? SearchField.LABELED_TEXT_TYPE : unpopulated ? SearchField.TEXT_TYPE : SearchField.SELECT_TYPE;

          if (b)
            field.inputType = SearchField.BOOLEAN_TYPE;

          // -- fields whose options are loaded from the service become selects when options are available.
          if (isSearchKey(field.key) && CommonUtils.isBlank(entry.getString("value")) && !unpopulated) {
            if (!hasOptions(field.key))
              field.inputType = SearchField.TEXT_TYPE;
            else
              field.inputType = SearchField.SELECT_TYPE;
          }

          // -- pick up any searchable fields.
          s = entry.getString("searchablefield");
          // Searchable needs "true" somewhere in the config string, a select type, and a key other
          // than exactly "termNo".
          if (!CommonUtils.isBlank(s) && s.toLowerCase().contains("true") && field.inputType == SearchField.SELECT_TYPE && !"termNo".equals(field.key)) {
            field.searchable = true;
          }

          // Selects read their ';'-separated options from "value"; other rows read their hint.
          s = entry.getString((field.inputType == SearchField.SELECT_TYPE) ? "value" : "hint");

          View view = createSearchRow(inflater, container, field, field.label, s, field.inputType);

          searchViews[i] = view;
        }
      }

    }

    // The day and time containers appear only when full time range search is enabled; the action
    // container always appears once the form exists.
    if (fullTimeRangeEnabled) {
      findViewById(R.id.search_days_container_id).setVisibility(View.VISIBLE);
      findViewById(R.id.search_time_container_id).setVisibility(View.VISIBLE);
    }
    findViewById(R.id.search_action_container_id).setVisibility(View.VISIBLE);

    findViewById(R.id.search_days_container_id).setOnClickListener(null);
    findViewById(R.id.search_time_container_id).setOnClickListener(null);
    findViewById(R.id.search_action_container_id).setOnClickListener(null);

    // -- scroll back to the top of the form.
    if (scrollPanel != null) {
      scrollPanel.smoothScrollTo(0, 0);
    }
  }

  /**
   * Determine if full time range search is enabled for the specified config.
   *
   * @return True unless the configuration sets it to something other than "true".
   */
  private boolean isFullTimeRangeEnabled(PlistDict root) {

    // A missing entry counts as enabled; only the text "true" in any case enables it when present.
    String s = root.getString("enablefulltimerangesearch");
    return (s == null) || (s.equalsIgnoreCase("true"));
  }

  public static boolean isSearchKey(String key) {

    // Blank keys are never search keys; otherwise the key is matched against searchKeys ignoring
    // case.
    if (CommonUtils.isBlank(key)) {
      return false;
    }

    boolean result = false;
    for (int i = 0; i < searchKeys.length; i++) {
      if (key.equalsIgnoreCase(searchKeys[i])) {
        result = true;
      }
    }

    return result;
  }

  /**
   * List of the fields that can be dynamically fetched.
   */
  public static String[] searchKeys = new String[] { "termNo", "college", "campus", "subject", "instructionMode", "acadCareer" };

  /**
   * Field key that enables or disables the time buttons.
   */

  private static final String TIME_PICKER_KEY = "time";

  /**
   * Field key that enables or disables the day checkboxes.
   */

  private static final String DAY_LIST_KEY = "day";

  /**
   * Activity Methods.
   */

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    Analytics.getInstance().trackScreen(Analytics.ENROLLMENT_SEARCH);
    setContentView(R.layout.screen_enrollment_search);

    Intent intent = getIntent();
    String title = intent.getStringExtra("com.dub.app.banner_title");
    title = (title != null) ? title : getString(R.string.enrollment_title);

    String m = getIntent().getStringExtra("com.dub.app.class.enroll");
    // Only "SW" (any case) counts; doSearch then sends "SWS" as the enrollment mode, otherwise
    // "A".
    isSws = m != null && m.equalsIgnoreCase("SW");

    View view = findViewById(R.id.top_main_layout);
    view.setOnClickListener(null);

    // Set before any task starts, since spinners and value lookups compare against these labels.
    noneLabel = getString(R.string.none);
    allLabel = getString(R.string.all);

    // -- initialize the tablet header for the screen.
    int closeResId = (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(this.getIntent())) ? R.string.close : R.string.back;
    // Acquired only for tablet detail screens; onDestroy releases under the same condition.
    if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(this.getIntent())) {
      TabletHelper.getInstance().acquire();
    }

    setupActionHeader(title, getString(closeResId), this);

    searchHelper = new SearchRuleSet(this, R.raw.enrollment_search);
    searchHelper.loadRules();

    String value = PropertyStore.getInstance().getProperty("com.dub.app.info_organization");
    if (!CommonUtils.isBlank(value)) {
      // Only the first word of the organization name is kept as the college preselection text.
      defaultSelection = value.split(" ")[0];
    }

    layoutInflater = getLayoutInflater();
    searchContainer = (LinearLayout) findViewById(R.id.search_container_id);

    // Stored config, to module definition, to its scoping fields: the list that drives both the
    // load flags below and the form layout.
    String xmlConfig = PushNotificationStateStore.getStoredValueSafely("com.dub.app.config");
    PlistDict root = parseConfig(xmlConfig);

    EnrollmentModule module = new EnrollmentModule(root);
    PlistDict moduleDef = module.getResource();

    scopingFields = moduleDef.getDictArray("scopingFields");
    fullTimeRangeEnabled = isFullTimeRangeEnabled(moduleDef);

    // -- assign the search button click action.
    findViewById(R.id.enrollment_button2_id).setOnClickListener(this);
    ((TextView) findViewById(R.id.enrollment_button2_id)).setText(getString(R.string.enrollment_search));
    findViewById(R.id.enrollment_button2_id).setEnabled(true);
    // The planner button stays hidden; only the search button is active.
    findViewById(R.id.enrollment_button1_id).setVisibility(View.GONE);

    // -- initialize the maps for holding stateful spinner options.
    termMap = new TreeMap<>();
    subjectMap = new TreeMap<>();
    instructionModeMap = new TreeMap<>();

    searchUrl = moduleDef.getString("url");
    Button btn = (Button) findViewById(R.id.starttime_search);
    if (btn != null) {
      if (Style.hasThemeColor())
        ThemeTint.tintButtonBackground(btn, Style.getAppThemeColor(btn.getContext()));

      // Both time buttons open a time picker through onClick; the theme tint applies only when the
      // app has a theme color.
      btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_circle, 0);
      btn.setOnClickListener(this);
    }

    btn = (Button) findViewById(R.id.endtime_search);
    if (btn != null) {
      if (Style.hasThemeColor())
        ThemeTint.tintButtonBackground(btn, Style.getAppThemeColor(btn.getContext()));

      btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_circle, 0);
      btn.setOnClickListener(this);
    }

    View frame = (View) findViewById(R.id.tablet_modal_frame);
    View c = (View) findViewById(R.id.tablet_modal_content);
    if (frame != null && c != null) {
      // On tablets a tap on the modal frame closes the screen through onClick.
      frame.setOnClickListener(this);
      c.setOnClickListener(this);
    }

    // The overflow icon, tinted with the action bar overflow color, is shown only when this flag
    // is on; it opens the reset menu.
    if (PushNotificationStateStore.isNotificationsEnabled) {

      LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
      LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.header_overflow_id);
      buttonLayout.setVisibility(View.VISIBLE);
      ImageView view1 = (ImageView) findViewById(R.id.header_overflow_view_id);
      Drawable d = getResources().getDrawable(R.drawable.icon_action_overflow);
      d.setColorFilter(filter);
      view1.setImageDrawable(d);
      view1.setOnClickListener(this);
      view1.setVisibility(View.VISIBLE);

    }

    for (int i = 0; i < scopingFields.length; i++) {

      // -- find out which option lists have to be loaded.
      PlistDict entry = scopingFields[i];
      String key = entry.getString("key");
      String populate = entry.getString("populated");
      // As in buildSearchFields, blank or "f…" means unpopulated; only populated service fields
      // without inline values need a load.
      boolean populateFlag = (CommonUtils.isBlank(populate)) || populate.startsWith("f");

      if (isSearchKey(key) && key.equalsIgnoreCase("instructionMode") && CommonUtils.isBlank(entry.getString("value")) && !populateFlag) {
        needsInstructionModeLoad = true;
      }

      if (isSearchKey(key) && key.equalsIgnoreCase("acadCareer") && CommonUtils.isBlank(entry.getString("value")) && !populateFlag) {
        needsAcadCareerLoad = true;
      }

    }

    scrollPanel = (ScrollView) findViewById(R.id.mainScrollPanel);
    // -- trigger an automatic reload of the terms.
    new TermsLoadTask(this, searchUrl).execute();
  }

  /**
   * Configure the labels, etc for the current header.
   * 
   * @param label The header's label.
   * @param buttonLabel The label string to assign to the button in the upper left corner of the header.
   * @param buttonListener The listener registered on this button.
   */

  @Override
  protected void configureActionHeader(String label, String buttonLabel, View.OnClickListener buttonListener) {

    // Title and its banner color are always set; the back-style navigation button is used when
    // present and the flag is on, otherwise the plain left button with the given label and
    // listener.
    TextView view = (TextView) findViewById(R.id.header_title_id);
    view.setText(label);
    view.setTextColor(Style.getTextBannerColor(this));
    RelativeLayout button = (RelativeLayout) findViewById(R.id.action_header_navigation_id);
    Button button1 = (Button) findViewById(R.id.header_button_left_id);
    if (button != null && PushNotificationStateStore.isNotificationsEnabled) {
      button.setVisibility(View.VISIBLE);
      button.setOnClickListener(this);
      setTintedIcon(R.id.header_icon_view_id, getResources().getDrawable(R.drawable.ic_action_back));
    }
    else {
      button1.setText(buttonLabel);
      button1.setVisibility(View.VISIBLE);
      button1.setOnClickListener(buttonListener);
    }
  }

  /**
   * Progress notification methods.
   */

  /**
   * Show or hide the action progress view for this screen.
   * 
   * @param visible - The visibility state. If set to true, then show the progress view, and keep it in view until
   *        another request sets this state to false.
   */

  @Override
  public void setProgressVisible(boolean visible) {

    // Nested show/hide calls share one indicator: show, show, hide, hide gives depths 1, 2, 1, 0,
    // and the view is hidden only on reaching 0.
    progressDepth += (visible) ? 1 : -1;

    if (progressView2 == null) {
      progressView2 = findViewById(R.id.header_progress_id);
    }

    // If we came from an idle state,...
    if (progressDepth == 1) {
      progressView2.setVisibility(View.VISIBLE);
    }
    else if (progressDepth != 0) {
      // If we're still busy, do nothing.
      return;
    }
    else {
      progressView2.setVisibility(View.GONE);
    }

  }

  @Override
  public void onDismiss(DialogInterface dialog) {

    // Any dialog dismissal reported to this listener closes the screen.
    finish();
  }

  /**
   * Utility method for hiding the soft keyboard.
   */
  @Override
  public void hideKeyboard() {

    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (mgr != null) {
      // Hides the soft keyboard for this window's decor view when the input service is available.
      mgr.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

  }

  @Override
  public void finish() {

    // The keyboard is hidden first; on phones with a sidebar activity that activity is finished
    // instead of this one.
    hideKeyboard();

    // -- finish the parent.
    if (!TabletHelper.isTablet(this) && PushNotificationStateStore.sideBarActivity != null) {
      PushNotificationStateStore.sideBarActivity.finish();
    }
    else {
      super.finish();
    }

  }

  @Override
  public boolean isProgressShowing() {
    // True whenever the counter is non-zero, including below zero.
    return progressDepth != 0;
  }

  /**
   * A reusable time picker fragment for supporting time entry.
   */

  public static class TimePickerFragment extends DialogFragment implements android.app.TimePickerDialog.OnTimeSetListener {

    /**
     * Id of the time button this picker serves; it keys calendarCache and locates the button to
     * update.
     */
    private int viewId;

    /**
     * The button id travels in the fragment arguments so it is still available if the fragment is
     * recreated.
     */
    static TimePickerFragment newInstance(int viewId) {

      TimePickerFragment frag = new TimePickerFragment();

      Bundle bundle = new Bundle();
      bundle.putInt("viewId", viewId);
      frag.setArguments(bundle);
      return frag;
    }

    /**
     * Pads single digits: 5 gives "05", 12 stays "12".
     */
    private String formatTwoDigits(int val) {
      String tmp = String.valueOf(val);
      return val >= 10 ? tmp : "0" + tmp;
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
      // The first picker for a button starts at the current time; later ones start at that
      // button's last chosen time.
      viewId = getArguments().getInt("viewId");
      Calendar cal = calendarCache.get(viewId);
      if (cal == null) {
        cal = Calendar.getInstance();
        calendarCache.put(viewId, cal);
      }

      // Use the cached time as the default values for the picker
      int h = cal.get(Calendar.HOUR_OF_DAY);
      int m = cal.get(Calendar.MINUTE);

      // Create a new instance of TimePickerDialog and return it
      return new android.app.TimePickerDialog(getActivity(), this, h, m, DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * Called when the user is done setting a new time and the dialog has closed.
     *
     * @param view
     *     the view associated with this listener
     * @param hour
     *     the hour that was set
     * @param min
     *     the minute that was set
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int min) {
      String AM_PM;
      view.setCurrentHour(hour);
      view.setCurrentMinute(min);
      // The chosen time is stored back in the cache so the next picker for this button opens at
      // it.
      Calendar cal = calendarCache.get(viewId);
      cal.set(Calendar.HOUR_OF_DAY, hour);
      cal.set(Calendar.MINUTE, min);
      // Button text uses a 12-hour clock: 0:05 becomes "12:05 AM" and 13:30 becomes "01:30 PM";
      // doSearch sends this text as the start or end time.
      AM_PM = (cal.get(Calendar.AM_PM) == 0) ? "AM" : "PM";
      String hour1 = (cal.get(Calendar.HOUR) == 0) ? "12" : cal.get(Calendar.HOUR) + "";
      Button button = (Button) getActivity().findViewById(viewId);
      if (button != null) {
        button.setText(formatTwoDigits(Integer.parseInt(hour1)) + ":" + formatTwoDigits(cal.get(Calendar.MINUTE)) + " " + AM_PM);
      }

    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    // Result 1001 comes from the selector screen opened for a searchable field; blank results or
    // no pending button are ignored.
    if (resultCode == 1001) {
      hideKeyboard();
      String value = intent.getStringExtra("newSelection");
      // -- Ignore the result if it's not a relevant change.
      if (!CommonUtils.isBlank(value) && pendingSearchView != null) {
        // Any casing of All becomes the exact resource string, because doSearch uses a
        // case-sensitive comparison to drop the All value.
        if (value.equalsIgnoreCase(getString(R.string.all))) {
          value = getString(R.string.all);
        }
        Button btn = (Button) pendingSearchView.findViewById(R.id.searchable_spinner);
        btn.setText(value);
        // The choice is also kept as a tag under the button's id, which onClick sends back to the
        // selector as its refresh value.
        pendingSearchView.findViewById(R.id.searchable_spinner).setTag(R.id.searchable_spinner, value);
      }
    }
  }

  /**
   * Capture back press actions for the device. On tablets the selected term is kept as currentTerm.
   */

  @Override
  public void onBackPressed() {
    hideKeyboard();
    // On tablets the selected term is kept as the current term for the screen returned to.
    if (TabletHelper.isTablet(this) && PushNotificationStateStore.selectedTerm != null && !CommonUtils.isBlank(PushNotificationStateStore.selectedTerm.getTermNo())) {
      PushNotificationStateStore.currentTerm = PushNotificationStateStore.selectedTerm;
    }

    // Unlike finish(), the sidebar activity is finished here on tablets as well.
    if (PushNotificationStateStore.sideBarActivity != null) {
      PushNotificationStateStore.sideBarActivity.finish();
    }
    else {
      super.finish();
    }
  }

  public void onCheckboxClicked(View view) {
    // The checkbox's tag is its field key, set in createSearchRow; the rule set applies that
    // field's actions for the new checked state.
    boolean checked = ((CheckBox) view).isChecked();
    Object field = view.getTag();
    if (searchHelper != null) {
      searchHelper.applyActions(this, field.toString(), checked);
    }
  }

  @Override
  public void onCheckedChanged(RadioGroup radioGroup, int id) {
    // The radio text, which starts with a space, is passed to the rule set as is and trimmed for
    // the term lookup.
    RadioButton radioButton = (RadioButton) radioGroup.findViewById(id);
    boolean checked = radioButton.isChecked();
    String s = null;
    if (radioButton.getText() != null) {
      s = radioButton.getText().toString();
    }

    if (searchHelper != null && !CommonUtils.isBlank(s)) {
      searchHelper.applyActions(this, s, checked);
    }

    if (!CommonUtils.isBlank(s)) {
      // A known description moves selectedTerm to the matching term in terms.
      String value = termMap.get(s.trim());
      if (!CommonUtils.isBlank(value)) {
        Term term;
        for (int i = 0; i < PushNotificationStateStore.terms.size(); i++) {
          term = PushNotificationStateStore.terms.get(i);
          if (term.getTermNo().equalsIgnoreCase(value)) {
            PushNotificationStateStore.selectedTerm = term;
            break;
          }
        }

      }

    }
  }

  @Override
  public void onClick(View view) {

    Button button;
    switch (view.getId()) {
      case R.id.action_header_navigation_id:
      case R.id.header_button_left_id:

        // Closing from the header keeps the selected term as current on tablets, like the back
        // key.
        if (TabletHelper.isTablet(this) && PushNotificationStateStore.selectedTerm != null && !CommonUtils.isBlank(PushNotificationStateStore.selectedTerm.getTermNo())) {
          PushNotificationStateStore.currentTerm = PushNotificationStateStore.selectedTerm;
        }
        finish();
        return;

      case R.id.header_overflow_view_id:
        // The reset menu is not offered while a load is in progress.
        if (!isProgressShowing()) {
          showResetMenu(view);
        }
        return;

      case R.id.starttime_search:
        showStartTimePickerDialog(view);
        return;
      case R.id.endtime_search:
        showEndTimePickerDialog(view);
        return;

      case R.id.tablet_modal_frame:
        // Closes only this activity, skipping the sidebar handling in finish().
        super.finish();
        return;

      case R.id.popup_list_item_id:

        // The popup is closed first; only its reset entry triggers the form reset below.
        if (popupMenu.isShowing())
          popupMenu.dismiss();
        String label = (String) view.getTag();
        // -- reset the search form.
        if (getString(R.string.enrollment_search_reset).equals(label)) {

          if (searchContainer != null) {
            // Reset removes every form row, clears and enables the days and both times, and hides
            // the containers; the reloaded terms rebuild the form, and buildSearchFields shows the
            // containers again.
            searchContainer.removeAllViews();
          }

          // -- reset the day of week selections.
          CheckBox cb;
          cb = (CheckBox) findViewById(R.id.day_checkbox1_id);
          cb.setChecked(false);
          cb = (CheckBox) findViewById(R.id.day_checkbox2_id);
          cb.setChecked(false);
          cb = (CheckBox) findViewById(R.id.day_checkbox3_id);
          cb.setChecked(false);
          cb = (CheckBox) findViewById(R.id.day_checkbox4_id);
          cb.setChecked(false);
          cb = (CheckBox) findViewById(R.id.day_checkbox5_id);
          cb.setChecked(false);
          cb = (CheckBox) findViewById(R.id.day_checkbox6_id);
          cb.setChecked(false);
          cb = (CheckBox) findViewById(R.id.day_checkbox7_id);
          cb.setChecked(false);

          findViewById(R.id.day_checkbox1_id).setEnabled(true);
          findViewById(R.id.day_checkbox2_id).setEnabled(true);
          findViewById(R.id.day_checkbox3_id).setEnabled(true);
          findViewById(R.id.day_checkbox4_id).setEnabled(true);
          findViewById(R.id.day_checkbox5_id).setEnabled(true);
          findViewById(R.id.day_checkbox6_id).setEnabled(true);
          findViewById(R.id.day_checkbox7_id).setEnabled(true);

          button = (Button) findViewById(R.id.starttime_search);
          button.setText("");
          button = (Button) findViewById(R.id.endtime_search);
          button.setText("");
          findViewById(R.id.starttime_search).setEnabled(true);
          findViewById(R.id.endtime_search).setEnabled(true);

          findViewById(R.id.search_days_container_id).setVisibility(View.GONE);
          findViewById(R.id.search_time_container_id).setVisibility(View.GONE);
          findViewById(R.id.search_action_container_id).setVisibility(View.GONE);

          // -- reload the terms.
          new TermsLoadTask(this, searchUrl).execute();
        }

        return;

      case R.id.enrollment_button1_id:
        launchPlanner(searchViews);
        return;

      case R.id.enrollment_button2_id:
        // Searching needs a built form and no load in progress.
        if (!isProgressShowing()) {
          if (searchViews != null) {
            doSearch(searchViews);
          }
        }
        break;
      case R.id.searchable_spinner:
        if (isProgressShowing())
          return;

        String title = null;
        // Remembered so the selector screen's result is written onto this button.
        pendingSearchView = view;

        // -- retrieve the expected display title.
        String key = (String) view.getTag();
        String type = (String) view.getTag(R.id.searchable_spinner);

        SearchField field;
        // The button's tag is its field key; the matching field's label becomes the selector
        // screen's title.
        for (int i = 0; i < searchViews.length; i++) {
          if (searchViews[i] == null)
            continue;

          field = (SearchField) searchViews[i].getTag();
          if (field.key.equalsIgnoreCase(key)) {
            title = field.label;
            break;
          }
        }

        Intent intent = new Intent(this, SearchSelectorScreen.class);

        if (!CommonUtils.isBlank(title))
          intent.putExtra("com.dub.app.banner_title", title);

        if (!CommonUtils.isBlank(type)) {
          intent.putExtra("com.dub.app.refresh", type);
        }

        // Request code 1001 matches the result code handled in onActivityResult; this call is not
        // routed through the overridden startActivity.
        this.startActivityForResult(intent, 1001);

        break;
    }

  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int selection, long id) {

    String item = adapterView.getItemAtPosition(selection).toString();

    Object data = view.getTag();
    // The spinner's tag is its field key, set in createSearchRow; the rule set runs that field's
    // actions on each selection.
    data = adapterView.getTag();
    if (data != null && searchHelper != null) {
      searchHelper.applyFieldAction(this, data.toString());
    }

    boolean bSet;
    SearchField tmp;

    String value = null;
    Term term;
    TreeSet<AcademicCareer> sortedItems;


    // Picking None, All or nothing for college empties and disables the campus spinner; picking a
    // college enables it and lists that college's campuses, with All first when it has more than
    // one.
    bSet = (data != null && data.toString().equals("college") && searchViews != null);

    if (bSet) {
      if (CommonUtils.isBlank(item) || item.equalsIgnoreCase(noneLabel) || item.equalsIgnoreCase(allLabel)) {
        for (int i = 0; i < searchViews.length; i++) {
          if (searchViews[i] == null)
            continue;

          tmp = (SearchField) searchViews[i].getTag();
          if (tmp.key.equalsIgnoreCase("campus")) {
            tmp.adapter.clear();
            break;
          }
        }

        setFieldState("campus", "disable");
        return;
      }

      setFieldState("campus", "enable");

      // -- restock the campus options for the selected college.
      for (int i = 0; i < searchViews.length; i++) {
        if (searchViews[i] == null)
          continue;

        tmp = (SearchField) searchViews[i].getTag();

        if (tmp.key.equalsIgnoreCase("campus")) {
          tmp.adapter.clear();
          if (!PushNotificationStateStore.sortedFilterSets.isEmpty()) {
            TreeSet<Campus> set = PushNotificationStateStore.sortedFilterSets.get(item);
            if (set != null) {
              if (set.size() > 1)
                tmp.adapter.add(allLabel);

              for (Campus c : set) {
                tmp.adapter.add(c.getCampusDescr());
              }
            }
          }

        }
      }
      
    } else if (data != null && data.toString().equals("termNo") && searchViews != null && !CommonUtils.isBlank(item)) {

      value = termMap.get(item);
      if (!CommonUtils.isBlank(value)) {
        for (int i = 0; i < PushNotificationStateStore.terms.size(); i++) {
          term = PushNotificationStateStore.terms.get(i);
          if (term.getTermNo().equalsIgnoreCase(value)) {
            PushNotificationStateStore.selectedTerm = term;
            break;
          }
        }
      }

      // -- restock the academic career option spinner.
      for (int i = 0; i < searchViews.length; i++) {
        if (searchViews[i] == null)
          continue;

        tmp = (SearchField) searchViews[i].getTag();
        if (tmp.key.equalsIgnoreCase("acadCareer")) {
          tmp.adapter.clear();
          sortedItems = PushNotificationStateStore.sortedTermItems.get(PushNotificationStateStore.selectedTerm.getTermNo());
          if (sortedItems != null) {
            if (sortedItems.size() > 1)
              tmp.adapter.add(allLabel);

            for (AcademicCareer record : sortedItems) {
              tmp.adapter.add(record.getDescription());
            }
          }
        }
      }

    }

  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

  /**
   * Activity life cycle methods.
   */

  @Override
  protected void onResume() {
    super.onResume();

    // Shows the header overflow area, then re-checks the current term in the term row, and refills
    // term and subject data if any was missing; exceptions here are printed and ignored.
    setOverflowVisible(true);

    try {
      // -- re-select the current term in the term field.
      if (searchViews != null) {
        Spinner spinner;
        RadioGroup group;
        RadioButton radio;
        String s;

        int index;
        boolean found;
        for (int i = 0; i < searchViews.length; i++) {
          if (searchViews[i] == null)
            continue;

          SearchField field = (SearchField) searchViews[i].getTag();
          if (field.key.equalsIgnoreCase("termNo")) {
            index = 0;
            found = false;
            // Same position search as populateSpinner: the selected term's index in
            // classSearchTerms, or 0 if absent.
            for (Term term : PushNotificationStateStore.classSearchTerms) {
              s = term.getTermNo();
              if (!CommonUtils.isBlank(s) && s.equalsIgnoreCase(PushNotificationStateStore.selectedTerm.getTermNo())) {
                found = true;
                break;
              }

              index++;
            }
            if (!found) {
              index = 0;
            }

            // Only a row with a radio group is updated; its spinner is set only when the group has
            // no button with that id.
            group = (RadioGroup) searchViews[i].findViewById(R.id.search_radio_group);
            if (group != null) {
              radio = (RadioButton) group.findViewById(index);
              if (radio != null)
                radio.setChecked(true);
              else {
                spinner = (Spinner) searchViews[i].findViewById(R.id.search_request_spinner);
                if (spinner != null) {
                  spinner.setSelection(index);
                }
              }

              searchViews[i].invalidate();
            }
          }

        }

      }

      // Rebuilds termMap from the sorted terms whenever subjectMap is still empty.
      if (subjectMap.isEmpty() && !PushNotificationStateStore.classSearchTerms.isEmpty()) {
        ListSorter.sortWith(PushNotificationStateStore.classSearchTerms, new ScoreComparator());
        String key;
        for (Term term : PushNotificationStateStore.classSearchTerms) {
          key = term.getTermDescr();
          termMap.put(key, term.getTermNo());
        }
      }

      // Refills the shared list in the "CODE - Description" form that createSearchRow uses,
      // without its duplicate check.
      if (PushNotificationStateStore.stringList.isEmpty() && !subjectMap.isEmpty()) {
        String key;
        String list;
        String[] options;
        for (String value : subjectMap.keySet()) {
          key = subjectMap.get(value);
          if (key.contains("|")) {
            options = key.split(valueSeparator);
            for (int i = 0; i < options.length; i++) {
              list = options[i] +  " - " + value;
              PushNotificationStateStore.stringList.add(list);
            }
          }
          else if (key.contains("~~")) {
            options = key.split("~~");
            for (int i = 0; i < options.length; i++) {
              list = options[i] +  " - " + value;
              PushNotificationStateStore.stringList.add(list);
            }
          }
          else {
            list = key +  " - " + value;
            PushNotificationStateStore.stringList.add(list);
          }
        }
      }
    }
    catch (Exception e) {
      com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A stale pending button is dropped and the form scrolls back to the top.
    pendingSearchView = null;
    if (scrollPanel != null) {
      scrollPanel.smoothScrollTo(0, 0);
    }
  }

  /**
   * The picker is given the end-time button's id so onTimeSet writes to that button;
   * commitAllowingStateLoss lets the commit go through even after the activity's state is saved.
   */
  public void showEndTimePickerDialog(View v) {
    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction tran = manager.beginTransaction();
    tran.add(TimePickerFragment.newInstance(R.id.endtime_search), "EndTimePicker");
    tran.commitAllowingStateLoss();

  }

  /**
   * Same as the end-time picker, keyed to the start-time button.
   */
  public void showStartTimePickerDialog(View v) {
    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction tran = manager.beginTransaction();
    // Create an instance of the dialog fragment and show it
    tran.add(TimePickerFragment.newInstance(R.id.starttime_search), "StartTimePicker");
    tran.commitAllowingStateLoss();
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();

    // Every button's remembered time is dropped, so pickers on a new screen start at the current
    // time.
    calendarCache.clear();
    if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(this.getIntent())) {
      TabletHelper.getInstance().release();
    }

  }

  @Override
  public void startActivity(Intent intent) {

    // When a sidebar activity exists it receives the intent instead, so searches and the planner
    // open inside it; otherwise the intent starts normally.
    if (PushNotificationStateStore.sideBarActivity != null) {
      PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);

    }
    else {
      super.startActivity(intent);
    }

  }

  // -- regular expression matching the '|' separator.
  private String valueSeparator = "[|]";
}
