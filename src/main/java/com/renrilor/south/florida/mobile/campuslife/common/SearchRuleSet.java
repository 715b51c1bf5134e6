/*
 * Loads search rules from a raw properties resource and uses them to validate search parameters
 * and to fill related form fields. The constructor only reads the properties; loadRules or
 * hasValidationRules must run before the rules exist, since readRuleCounts parses the numbered
 * search_validation_ruleN and field_action_ruleN entries into Rule objects. matchesValidationRules
 * checks the validation rules in order against two JsonRecords and keeps the first failing rule's
 * message for getFailureMessage. applyActions finds the first action rule with a matching key and
 * boolean condition and pushes its targets to a SearchHost. Each rule string has the form
 * conditions?targets?minimum?message, where conditions and targets are "|"-separated key:value
 * pairs.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.content.Context;
import android.content.res.Resources;

import com.c.a.courses.JsonRecord;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class SearchRuleSet {
    /**
     * Raw resource id of the properties file; it is read once, from the constructor.
     */
    private int resId;
    private Context context;

    private List<Rule> validationRules;
    private List<Rule> actionRules;

    private String failureMessage;

    // Number of action rules defined in the property file..
    private int actionRuleCount = -1;

    // Number of validation rules defined in the property file..
    private int validationRuleCount = -1;

    /**
     * Every key read by readRuleCounts and the two parse methods is looked up in this Properties
     * object.
     */
    private Properties rules;

    /**
     * The order of these keys sets the order in which combineParameter joins their values, so
     * startTime always comes before endTime.
     */
    private static String[] timeParamKeys = {"startTime", "endTime"};
    private static String[] dayParamKeys = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    /**
     * Reads the property file right away but parses no rules; both counts stay at -1 until
     * loadRules or hasValidationRules runs.
     */
    public SearchRuleSet(Context context, int resourceId) {
        this.context = context;
        this.resId = resourceId;
        this.validationRules = new ArrayList<Rule>();
        this.actionRules = new ArrayList<Rule>();
        this.loadProperties();
    }

    /**
     * A failure while opening or parsing the resource is only printed: rules stays null when
     * openRawResource throws, and holds whatever was read so far when load throws.
     */
    private void loadProperties() {
        Resources resources = context.getResources();
        try {
            InputStream ins = resources.openRawResource(this.resId);
            this.rules = new Properties();
            this.rules.load(ins); // read properties form file
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * A negative count means "not read yet", so each count is parsed at most once after it holds a
     * usable number. A blank or non-numeric value leaves the count at -1 and it is read again on
     * the next call; a value of 0 is stored and parses no rules; only a positive count leads to
     * parsing.
     */
    private void readRuleCounts() {
        // Figure out how many validation rules are defined..
        if (this.validationRuleCount < 0) {
            String countValue = rules.getProperty("search_validation_rules");
            if (!CommonUtils.isBlank(countValue)) {
                try {
                    validationRuleCount = Integer.parseInt(countValue);
                    if (validationRuleCount > 0) {
                        this.parseValidationRules();
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        // Figure out how many action rules are defined..
        if (this.actionRuleCount < 0) {
            String countValue = rules.getProperty("field_action_rules");
            if (!CommonUtils.isBlank(countValue)) {
                try {
                    actionRuleCount = Integer.parseInt(countValue);
                    if (actionRuleCount > 0) {
                        this.parseActionRules();
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    /**
     * For each i from 1 to the count, splits search_validation_ruleI on "?" into up to four parts.
     * For example "campus:main|term:fall?day:x|time:y?1?Pick a day or time" yields two conditions,
     * two targets, minimumMatches 1 and that message. Blank entries are skipped, so fewer rules
     * than the count can result.
     */
    private void parseValidationRules() {
        if (this.validationRuleCount > 0) {
            for (int i=1; i<=this.validationRuleCount; i++) {
                String ruleValue = this.rules.getProperty("search_validation_rule"+i);
                if (!CommonUtils.isBlank(ruleValue)) {
                    Rule rule = this.new Rule();

                    String[] ruleParts = ruleValue.split("\\?");
                    for (int j=0; j<ruleParts.length; j++) {
                        if (j == 0) {
                            // Parse the set of conditions which have to exist...
                            String[] conditions = ruleParts[0].split("\\|");
                            for (int k=0; k<conditions.length; k++) {
                                String[] data = conditions[k].split("\\:");
                                // A pair is kept only when splitting on ":" gives exactly two
                                // pieces, so "a:b:c" is dropped, and so is "day:", because split
                                // discards the trailing empty piece.
                                if (data.length == 2) {
                                    Condition condition = this.new Condition();
                                    condition.key = data[0];
                                    condition.value = data[1];
                                    rule.conditions.add(condition);
                                }
                            }
                        }
                        if (j == 1) {
                            // Parse the set of data targets which have to exist...
                            String[] targets = ruleParts[1].split("\\|");
                            for (int k=0; k<targets.length; k++) {
                                String[] data = targets[k].split("\\:");
                                if (data.length == 2) {
                                    Condition condition = this.new Condition();
                                    condition.key = data[0];
                                    condition.value = data[1];
                                    rule.targets.add(condition);
                                }
                            }
                        }
                        if (j == 2) {
                            // Parse the minimum number of targets required...
                            try {
                                int minimumMatches = Integer.parseInt(ruleParts[j]);
                                // A zero, negative or non-numeric minimum leaves minimumMatches at
                                // 0, and a minimum of 0 can never make checkRequiredCount fail.
                                if (minimumMatches > 0) {
                                    rule.minimumMatches = minimumMatches;
                                }
                            } catch (NumberFormatException e) {}
                        }
                        if (j == 3) {
                            // Parse out the validation message that users will see
                            // if the conditions are not met..
                            String message = ruleParts[j];
                            // A blank message is not stored, so matchesValidationRules reports
                            // null as the failure message for such a rule.
                            if (!CommonUtils.isBlank(message)) {
                                rule.message = message;
                            }
                        }
                    }
                    // Add the rule to the list..
                    this.validationRules.add(rule);
                }
            }
        }
    }

    /**
     * Parses field_action_ruleN entries the same way as the validation rules, but reads only the
     * conditions and targets parts; any minimum or message part is ignored.
     */
    private void parseActionRules() {
        if (this.actionRuleCount > 0) {
            for (int i=1; i<=this.actionRuleCount; i++) {
                String ruleValue = this.rules.getProperty("field_action_rule"+i);
                if (!CommonUtils.isBlank(ruleValue)) {
                    Rule rule = this.new Rule();

                    String[] ruleParts = ruleValue.split("\\?");
                    for (int j=0; j<ruleParts.length; j++) {
                        if (j == 0) {
                            // Parse the set of conditions which have to exist...
                            String[] conditions = ruleParts[0].split("\\|");
                            for (int k=0; k<conditions.length; k++) {
                                String[] data = conditions[k].split("\\:");
                                if (data.length == 2) {
                                    Condition condition = this.new Condition();
                                    condition.key = data[0];
                                    condition.value = data[1];
                                    rule.conditions.add(condition);
                                }
                            }
                        }
                        if (j == 1) {
                            // Parse the set of data targets which have to exist...
                            String[] targets = ruleParts[1].split("\\|");
                            for (int k=0; k<targets.length; k++) {
                                String[] data = targets[k].split("\\:");
                                if (data.length == 2) {
                                    Condition condition = this.new Condition();
                                    condition.key = data[0];
                                    condition.value = data[1];
                                    rule.targets.add(condition);
                                }
                            }
                        }
                    }
                    // Add the rule to the list..
                    this.actionRules.add(rule);
                }
            }
        }
    }

    /**
     * The guard checks only the validation count, so neither count is read here once the
     * validation count has been set to 0 or more.
     */
    public void loadRules() {
        if (this.validationRuleCount < 0) {
            this.readRuleCounts();
        }
    }

    public void applyFieldAction(SearchHost fields, String fieldName) {
    }

    /**
     * The boolean is turned into "true" or "false" and compared, ignoring case, with each rule's
     * conditions; only the first matching rule applies its targets. For example a rule
     * "online:true?campus:All" sets the campus field to "All" when called with "online" and true.
     */
    public void applyActions(SearchHost fields, String actionKey, boolean shouldApply) {
        String applyOption = Boolean.toString(shouldApply);
        // Loop through the action rules (if there are any) and try to find a match..
        if (this.actionRuleCount > 0 && !this.actionRules.isEmpty()) {
            // Try to find matching rule...
            for (Rule rule : this.actionRules) {
                if (rule.containsCondition(actionKey, applyOption)) {
                    // Apply targets..which should directly fill in
                    // the form fields with the required data...
                    rule.applyTargets(fields, actionKey, applyOption);
                    return;
                }
            }
        }
    }

    /**
     * Clears the previous failure message, then checks the validation rules in file order; the
     * first failing rule ends the loop and its message becomes the failure message. With no parsed
     * rules the result is true. currentRules feeds the conditions and defined values,
     * searchParameters feeds the search values.
     */
    public boolean matchesValidationRules(JsonRecord currentRules, JsonRecord searchParameters) {
        this.failureMessage = null;

        // Loop through the validation rules (if there are any) and try to find a match..
        if (this.validationRuleCount > 0 && !this.validationRules.isEmpty()) {
            // Try to find matching rule...
            for (Rule rule : this.validationRules) {
                if (!rule.matchesRule(currentRules, searchParameters)) {
                    this.failureMessage = rule.message;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Parses the rules when the validation count is still unread, so calling this before
     * matchesValidationRules is enough to load them.
     */
    public boolean hasValidationRules() {
        if (this.validationRuleCount < 0) {
            this.readRuleCounts();
        }
        return this.validationRuleCount > 0;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    // Data structure used to hold rules used for data contained within forms rendered by JSONRecord object.
    // This isn't meant to handle complicated rules. Rather data fields that are related to one another.
    private class Rule {
        List<Condition> conditions;
        List<Condition> targets;
        String message;
        /**
         * Least number of targets that must be set for the rule to pass; it stays 0 unless the
         * rule gives a positive minimum.
         */
        int minimumMatches;

        Rule() {
            this.conditions = new ArrayList<Condition>();
            this.targets = new ArrayList<Condition>();
        }

        /**
         * Looks only in the "searchparameters" table and joins the non-blank values of the day
         * keys or the time keys with ":". For example tuesday "T" and thursday "R" give "T:R". Any
         * other key, a missing table or all-blank values give null.
         */
        private String combineParameter(JsonRecord searchParams, String key) {
            String value = null;
            Hashtable<String, String> opts = (Hashtable<String, String>)searchParams.parseData("searchparameters");
            if (opts != null) {
                if (key.equals("day")) {
                    for (int i=0; i<dayParamKeys.length; i++) {
                        String dv = opts.get(dayParamKeys[i]);
                        if (!CommonUtils.isBlank(dv)) {
                            if (CommonUtils.isBlank(value)) {
                                value = dv;
                            } else {
                                value += ":"+dv;
                            }
                        }
                    }
                } else if (key.equals("time")) {
                    for (int i=0; i<timeParamKeys.length; i++) {
                        String tv = opts.get(timeParamKeys[i]);
                        if (!CommonUtils.isBlank(tv)) {
                            if (CommonUtils.isBlank(value)) {
                                value = tv;
                            } else {
                                value += ":"+tv;
                            }
                        }
                    }
                }
            }
            return value;
        }

        /**
         * Every condition must equal, ignoring case, the record's value for the same key, and a
         * blank value fails; a rule with no conditions matches any record.
         */
        private boolean matchesConditions(JsonRecord searchParams) {
            if (!this.conditions.isEmpty()) {
                // Loop through the conditions of this rule, and make sure that
                // they all match before validating the targets..
                for (Condition condition : this.conditions) {
                    String fieldValue = searchParams.getString(condition.key);
                    if (CommonUtils.isBlank(fieldValue) || !fieldValue.equalsIgnoreCase(condition.value)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Counts targets that are unset in both places: no search value, and a defined value that
         * is blank or equals the localized "all" or "none" string. The rule passes when the set
         * targets reach minimumMatches; with three targets, two unset and a minimum of 2, only 1
         * is set, so it fails. Any exception, such as a failed cast, is printed and counts as a
         * pass.
         */
        private boolean checkRequiredCount(JsonRecord searchidParams, JsonRecord searchParams) {
            try {
                int requiredCountCount = 0;
                // Count the targets that are set neither by the search nor by the defined values..
                for (Condition target : this.targets) {

                    String definededValue = (String)searchidParams.parseData(target.key);
                    // Check to see if the search defined the target data..
                    String value = null;
                    // Day and time values are spread over several keys, so they are combined
                    // first; every other target is read directly from the searchparameters table.
                    if (target.key.equals("day") || target.key.equals("time")) {
                        value = this.combineParameter(searchParams, target.key);
                    } else {
                        Hashtable<String, String> opts = (Hashtable<String, String>)searchParams.parseData("searchparameters");
                        if (opts != null) {
                            value = opts.get(target.key);
                        }
                    }
                    if (CommonUtils.isBlank(value) && (CommonUtils.isBlank(definededValue) || definededValue.equalsIgnoreCase(context.getString(R.string.all)) || definededValue.equalsIgnoreCase(context.getString(R.string.none)))) {
                        requiredCountCount++;
                    }
                }

                if ((this.targets.size()-requiredCountCount) < this.minimumMatches) {
                    return false;
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return true;
        }

        /**
         * Pushes each target whose key and value are both non-blank to the host; the condition
         * arguments are not used.
         */
        void applyTargets(SearchHost fields, String condition, String conditionValue) {
            for (Condition target : this.targets) {
                if (!CommonUtils.isBlank(target.key) && !CommonUtils.isBlank(target.value)) {
                    fields.setFieldState(target.key, target.value);
                }
            }
        }

        /**
         * The conditions decide whether the rule applies at all: a rule whose conditions do not
         * match passes, and only an applicable rule can fail, by having too few targets set.
         */
        boolean matchesRule(JsonRecord searchidParams, JsonRecord searchParams) {
            if (this.matchesConditions(searchidParams)) {
                if (!this.checkRequiredCount(searchidParams, searchParams)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True when any condition has this key and this value, both compared ignoring case.
         */
        boolean containsCondition(String conditionKey, String conditionValue) {
            if (!this.conditions.isEmpty()) {
                for (Condition condition : this.conditions) {
                    if (condition.key.equalsIgnoreCase(conditionKey) && condition.value.equalsIgnoreCase(conditionValue)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    // Data structure used to hold the key/value pair used within rules
    // used for data contained within forms rendered by JSONRecord object.
    private class Condition {
        String key;
        String value;
    }
}
