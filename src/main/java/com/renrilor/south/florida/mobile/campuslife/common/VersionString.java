package com.renrilor.south.florida.mobile.campuslife.common;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Stack;

/**
 * Generic implementation of version comparison.
 *
 */
class VersionString implements Comparable {
    /**
     * Interface responsibilities:
     * <li>Get the type of the item</li>
     * <li>Comparison with another item</li>
     * <li>Check whether the item represents a null value</li>
     */
    private interface VersionItem {
        // Item types
        /** Constant representing an integer value */
        int INTEGER_ITEM = 0;
        /** Constant representing a qualifier, such as 'alpha' */
        int STRING_ITEM = 1;
        /** Constant representing a list of qualifiers, such as '.2-alpha.3' */
        int LIST_ITEM = 2;

        /**
         * Get the type of item
         * @return the item type
         */
        int getType();

        /**
         * Compare to another version item
         * @param value the item to compare with
         * @return negative number if less than value, 0 if equal, positive if greater than value
         */
        int compareToItem(VersionItem value);

        /**
         * Check if the item represents a null value
         * @return true if item represents null, false if has a value
         */
        boolean isNull();
    }

    /**
     * Simple version item which represents an integer
     */
    private static class IntegerItem implements VersionItem {
        /** Integer representation of 0 */
        private static final BigInteger ZERO = new BigInteger("0");

        /** Static default instance representing the null item */
        public static final IntegerItem NULL_INSTANCE = new IntegerItem();

        /** Stores the integer value */
        private final BigInteger value;

        /**
         * Automatic setting of default value 0
         */
        private IntegerItem() {
            // The default instance holds zero, so it counts as null. parse uses it for empty
            // segments such as the middle of "1..2".
            this.value = IntegerItem.ZERO;
        }

        /**
         * Initialize the item with a value string, for example "23031".
         * @param str
         */
        public IntegerItem(String str) {
            this.value = new BigInteger(str);
        }

        /**
         * @override
         * @see VersionItem#getType()
         */
        @Override
        public int getType() {
            return INTEGER_ITEM;
        }

        /**
         * @override
         * @see VersionItem#isNull()
         */
        @Override
        public boolean isNull() {
            // Zero counts as null so trailing zeros can be trimmed, and "1.0" compares equal to
            // "1".
            return IntegerItem.ZERO.equals(value);
        }

        /**
         * @override
         * @see VersionItem#compareToItem(VersionItem)
         */
        @Override
        public int compareToItem(VersionItem value) {
            if (value == null) {
                // Against a missing item, zero ties and any other number wins, so "1.1" > "1"
                // while "1.0" == "1".
                return IntegerItem.ZERO.equals(this.value) ? 0 : 1; // 1.1 > 1
            }

            switch (value.getType()) {
            	case INTEGER_ITEM:
            	    // BigInteger holds numeric parts of any length without overflow, e.g.
            	    // "12345678901234567890".
            	    return this.value.compareTo(((IntegerItem) value).value);
            	case STRING_ITEM:
            	    // A number outranks both a qualifier and a sublist at the same position.
            	    return 1;
            	case LIST_ITEM:
            	    return 1;
            	default:
            	    throw new RuntimeException("invalid item: " + value.getClass());
            }
        }

        /**
         * @override
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return value.toString();
        }
    }

    /**
     * Version item which represents a word, such as 'alpha'
     */
    private static class QualifierItem implements VersionItem {
        /** Order of specified component specific suffixes */
        private static final String [] QUALIFIERS = {"alpha", "beta", "milestone", "rc", "snapshot", "", "sp"};
        /** Directly usable list of order specific qualifiers */
        private static final List<String> QUALIFIER_LIST = Arrays.asList(QUALIFIERS);
        /** Alias version, order of precedence not affected */
        private static final Properties ALIASES = new Properties();

        static {
            // "ga" and "final" map to the empty release qualifier, so "1-final" equals "1". "cr"
            // ranks exactly as "rc".
            ALIASES.put("ga", "");
            ALIASES.put("final", "");
            ALIASES.put("cr", "rc");
        }

        /**
         * Index where normal release versions are (higher than '' and lower than 'sp')
         */
        private static final String RELEASE_INDEX = String.valueOf(QUALIFIER_LIST.indexOf(""));

        /** The qualifier value, such as 'alpha' */
        private String value;

        /**
         * Create a qualifier instance. Qualifiers with one character ('a', 'b' and 'm') are
         * converted to their long versions when they are followed by a digit.
         * @param value
         * @param followedByDigit
         */
        public QualifierItem(String value, boolean followedByDigit) {
            // Short forms expand only when a digit follows, so "a1" is alpha 1 while a lone "a"
            // stays an unknown qualifier.
            if (followedByDigit && value.length() == 1) {
                // a1 = alpha-1, b1 = beta-1, m1 = milestone-1
                switch (value.charAt(0)) {
                	case 'a':
                	    value = "alpha";
                	    break;
                	case 'b':
                	    value = "beta";
                	    break;
                	case 'm':
                	    value = "milestone";
                	    break;
                }
            }

            // Convert property value
            this.value = ALIASES.getProperty(value, value);
        }

        /**
         * Get the integer string representing the index of the given value in
         * {@link QualifierItem#QUALIFIERS}. This is used to compare qualifier values regarding
         * their importance.
         * @param value
         * @return the string representing the index of the value
         */
        public static String qualifierIndex(String value) {
            // Indices are compared as strings, which matches numeric order only while every index
            // is a single digit.
            int index = QUALIFIER_LIST.indexOf(value);
            if (index == -1) {
                // Unknown qualifiers get "7-<name>". They rank after every listed one, "sp"
                // included, and sort alphabetically among themselves.
                return QUALIFIER_LIST.size() + "-" + value;
            }
            return String.valueOf(index);
        }

        /**
         * @override
         * @see VersionItem#getType()
         */
        @Override
        public int getType() {
            return STRING_ITEM;
        }

        /**
         * @override
         * @see VersionItem#isNull()
         */
        @Override
        public boolean isNull() {
            // The release qualifier (empty, "ga" or "final") is null and so is trimmed away.
            return qualifierIndex(value).compareTo(RELEASE_INDEX) == 0; // 1-final = 1
        }

        /**
         * @override
         * @see VersionItem#compareToItem(VersionItem)
         */
        @Override
        public int compareToItem(VersionItem value) {
            if (value == null) {
                // Against a missing item, the release position decides: "1-alpha" < "1" < "1-sp".
                return qualifierIndex(this.value).compareTo(RELEASE_INDEX);
            }

            switch (value.getType()) {
            	case INTEGER_ITEM:
            	    // A qualifier ranks below a number and below a sublist at the same position.
            	    return -1; // 1-alpha < 1.1

            	case STRING_ITEM:
            	    return qualifierIndex(this.value).compareTo(qualifierIndex(((QualifierItem) value).value));

            	case LIST_ITEM:
            	    return -1;

            	default:
            	    throw new RuntimeException("invalid item: " + value.getClass());
            }
        }

        /**
         * @override
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Sublist of version items, such as '.2-alpha.3'
     */
    private static class VersionList extends ArrayList<VersionItem> implements VersionItem {
        /**
         * @override
         * @see VersionItem#getType()
         */
        @Override
        public int getType() {
            return LIST_ITEM;
        }

        /**
         * @override
         * @see VersionItem#isNull()
         */
        @Override
        public boolean isNull() {
            // An empty sublist is null, so a sublist trimmed to nothing is itself trimmed from its
            // parent.
            return size() == 0;
        }

        /**
         * @override
         * @see VersionItem#compareToItem(VersionItem)
         */
        @Override
        public int compareToItem(VersionItem value) {
            if (value == null) {
                // Compare without right side
                if (size() == 0) {
                    return 0;
                }
                // Against a missing item only the first element decides, e.g. (alpha,5) is below
                // nothing and (sp) is above it.
                return get(0).compareToItem(null);
            }

            switch (value.getType()) {
            	case INTEGER_ITEM:
            	    return -1; // 1-1 < 1.1
            	case STRING_ITEM:
            	    return 1; // 1-1 > 1-alpha
            	case LIST_ITEM:
            	    break;
            	default:
            	    throw new RuntimeException("invalid item: " + value.getClass());
            }

            // Compare sub list item by item until the first difference
            Iterator<VersionItem> left = iterator();
            // The shorter list is padded with null, which each item treats as its missing-value
            // case.
            Iterator<VersionItem> right = ((VersionList) value).iterator();

            int result = 0;
            // Iterate on both iterator as long as one of them has a version item
            while (left.hasNext() || right.hasNext()) {
                // Grab the two version items
                VersionItem leftValue = left.hasNext() ? left.next() : null;
                VersionItem rightValue = right.hasNext() ? right.next() : null;

                // Only the right item exists here, so it is the one called, which keeps the null
                // left side from being dereferenced.
                if (leftValue == null) {
                    if ( rightValue == null ) {
                        result = 0;
                    } else {
                        // Reverse the matching to return a result that works with current method
                        // -1 to reverse result, if right value is greater than left, left should
                        // become negative
                        result = -1 * rightValue.compareToItem(leftValue);
                    }
                } else {
                    result = leftValue.compareToItem(rightValue);
                }

                // Finish on first difference
                if (result != 0) {
                    break;
                }
            }

            return result;
        }

        /**
         * Custom toString which wraps a parentheses around values
         */
        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder("(");
            for (Iterator<VersionItem> iter = iterator(); iter.hasNext(); ) {
                buffer.append(iter.next());
                if (iter.hasNext()) {
                    buffer.append(',');
                }
            }
            buffer.append(')');
            return buffer.toString();
        }

        /**
         * Cleans up unnessary trailing nulls in a version list
         */
        void trimTrailingNulls() {
            // Walks back from the end and stops at the first non-null item: (1,0,0) becomes (1),
            // while (1,0,2) is untouched.
            ListIterator<VersionItem> i = listIterator(size());
            while (i.hasPrevious() && i.previous().isNull()) {
                i.remove();
            }
        }
    }

    /** Input version string which can be compared to other strings */
    private String source;
    /** Canonical string representation used for comparison */
    private String canonical;
    /** List of version items */
    private VersionList items;

    /**
     * Initializes instance and parses the given version immediately
     * @param version
     */
    public VersionString(String version) {
        // version must not be null, because parse calls toLowerCase on it.
        parse(version);
    }

    /**
     * Constructs a new version item
     * @param isDigit whether or not to return an IntegerItem or a QualifierItem
     * @param str the string representation of the integer or qualifier
     * @return the new item
     */
    private static VersionItem parseItem(boolean isDigit, String str) {
        return isDigit ? new IntegerItem(str) : new QualifierItem(str, false);
    }

    /**
     * Compares the object to another version by their parsed values
     * @param value The object to compare
     * @return integer greater than 0 if larger, 0 if equal and an integer less than 0 if smaller
     */
    public int compareVersion(VersionString value) {
        // Ordering uses the parsed items, while equals and hashCode use the canonical string.
        return items.compareToItem(value.items);
    }

    /**
     * Parses a version string
     * @param version
     */
    public final void parse(String version) {
        this.source = version;
        this.items = new VersionList();
        // A fixed locale keeps lowercasing independent of the device language, so qualifiers match
        // the lowercase names in QUALIFIERS.
        version = version.toLowerCase(Locale.ENGLISH);

        VersionList list = items;

        // Every list opened during the scan is pushed so that each one gets trimmed at the end.
        Stack<VersionItem> stack = new Stack<VersionItem>();
        stack.push(list);

        boolean isDigit = false;
        int startIndex = 0;
        // For each character of the version
        for (int i = 0; i < version.length(); i++) {
            // startIndex marks the first character of the pending segment. isDigit tells whether
            // that segment is numeric and is not reset by separators.
            char c = version.charAt(i);
            if (c == '.') { // ex: 4.5.2
                // An empty segment becomes a zero item, so "1..2" parses as (1,0,2).
                list.add(i == startIndex ? IntegerItem.NULL_INSTANCE : parseItem(isDigit, version.substring(startIndex, i)));
                startIndex = i + 1;
            } else if (c == '-') { // ex: 2.45.5-alpha-4.b
                // After a number, trailing zeros are trimmed first, and a digit after the dash
                // then opens a nested list. "1.0-2" gives (1,(2)), while "1-alpha" stays flat as
                // (1,alpha).
                list.add(i == startIndex ? IntegerItem.NULL_INSTANCE : parseItem(isDigit, version.substring(startIndex, i)));
                startIndex = i + 1;
                if (isDigit) {
                    list.trimTrailingNulls();
                    if (startIndex < version.length() && Character.isDigit(version.charAt(startIndex))) {
                        VersionList newList = new VersionList();
                        list.add(newList);
                        list = newList;
                        stack.push(list);
                    }
                }
            } else if (Character.isDigit(c)) { // ex: alpha-23
                // A letter-to-digit switch ends a qualifier. The true flag lets "a1" expand to
                // alpha.
                if ( !isDigit && i > startIndex ) {
                    list.add(new QualifierItem(version.substring(startIndex, i), true));
                    startIndex = i;
                }
                isDigit = true;
            } else { // ex: alpha.23
                // A digit-to-letter switch ends a number, so "1rc" splits into 1 and rc.
                if (isDigit && i > startIndex) {
                    list.add(parseItem(true, version.substring(startIndex, i)));
                    startIndex = i;
                }
                isDigit = false;
            }
        }

        // If we still have a part to save, save it
        if (version.length() > startIndex) {
            // Input ending in a separator leaves nothing pending here.
            list.add(parseItem(isDigit, version.substring(startIndex)));
        }

        // The stack pops innermost lists first, so a sublist trimmed to empty is already null when
        // its parent is trimmed: "1-0" ends as (1).
        while (!stack.isEmpty()) {
            list = (VersionList) stack.pop();
            list.trimTrailingNulls();
        }

        // Equal canonical forms mean equal objects: "1", "1.0" and "1-final" all give "(1)".
        this.canonical = items.toString();
    }

    /**
     * Compare to a version string
     * @see VersionString#compareVersion(VersionString)
     * @override {@link Comparable#compareTo(Object)}
     */
    @Override
    public int compareTo(Object o) {
        // Only VersionString arguments are accepted. Anything else fails the cast.
        return compareVersion((VersionString) o);
    }

    /**
     * Versions are equal when their canonical forms are equal
     * @override {@link Object#equals(Object)}
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof VersionString) && canonical.equals(((VersionString) o).canonical);
    }

    /**
     * Use the hash of the canonical form
     * @override {@link Object#hashCode()}
     */
    @Override
    public int hashCode() {
        return canonical.hashCode();
    }

    /**
     * Return original version string
     * @override {@link Object#toString()}
     */
    @Override
    public String toString() {
        return source;
    }
}
