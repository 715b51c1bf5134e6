package com.renrilor.south.florida.mobile.campuslife.common;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Semantic version string, split into its parts and compared through a generic VersionString.
 *
 */
public class SemanticVersion implements OrderedItem {

    /** Major version part x (x.y.z) */
    private Integer major;

    /** Minor version part y (x.y.z) */
    private Integer minor;

    /** Patch version part z (x.y.z) */
    private Integer patch;

    /** Versions After a hyphen [-buildNumber] */
    private Integer buildNumber;

    /** Versions After a dot [.preReleaseText] */
    private String preReleaseText;

    /** Parsed version for comparison */
    private VersionString parsed;

    /**
     * Initializes instance and parses the given version immediately
     * @param SemanticVersion
     */
	public SemanticVersion(String SemanticVersion) {
        // The input must not be null. Comparison, equality and toString all go through the
        // VersionString built from it.
        parse(SemanticVersion);
	}

	/**
     * Loads a number from string
     * @param st previous string tokenizer where the number is expected
     * @return the parsed number as an integer
     */
    private static Integer parseNumber(StringTokenizer st) {
        try {
            String s = st.nextToken();
            // "0" passes but "01" is rejected. A missing token is also turned into a
            // NumberFormatException, so callers catch only one type.
            if (s.length() > 1 && s.startsWith("0")) {
                throw new NumberFormatException("Number part has a leading 0: '" + s + "'");
            }
            return Integer.valueOf(s);
        } catch (NoSuchElementException e) {
            throw new NumberFormatException("Number is invalid");
        }
    }
        
    /**
     * Compares this SemanticVersion to another Ordered item
     * @param value The object to compare
     * @return integer greater than 0 if larger, 0 if equal and an integer less than 0 if smaller
     */
	public int compareVersion(OrderedItem value) {
		 // If not already a Semantic Version, change it into one
		 if(value instanceof SemanticVersion){
			 return parsed.compareVersion(((SemanticVersion) value).parsed);
		 }else{
			 // Other items are reparsed from their toString, so any OrderedItem compares by its
			 // text.
			 return this.compareVersion(new SemanticVersion(value.toString()));
		 }

	}

    /**
     * Parse a SemanticVersion string
     * @param SemanticVersion the String that is going to be parsed
     */
	public final void parse(String SemanticVersion) {

        // Parse using generic version comparison which allows comparison with other
        // version strings
        parsed = new VersionString(SemanticVersion);
        // Only the first hyphen splits. In "1.2-3-4" the tail "3-4" is not a number and becomes
        // preReleaseText.
        int index = SemanticVersion.indexOf("-");

        String part1;
        String part2;

        if (index < 0) {
            part1 = SemanticVersion;
            part2 = null;
        } else {
            part1 = SemanticVersion.substring(0, index);
            part2 = SemanticVersion.substring(index + 1);
        }

		// Check if there was a build number, if there was, save it
        if ( part2 != null ) {
            try {
                // A tail with a leading zero, such as "07", is kept as text, but a lone "0" is
                // still a build number.
                if ( part2.length() == 1 || !part2.startsWith("0") ) {
                    buildNumber = Integer.valueOf(part2);
                } else {
                    preReleaseText = part2;
                }
            } catch (NumberFormatException ignored) {
                preReleaseText = part2;
            }
        }

        // Dotted input and input starting with "0" go through the tokenizer, so "01" is rejected
        // instead of read as 1.
        if ( part1.contains(".") || part1.startsWith("0") ) {
            StringTokenizer st = new StringTokenizer(part1, ".");
            // Starts true so that a NumberFormatException from any part leaves the whole input as
            // text.
            boolean parseError = true;
            boolean numericFourthPart = false;
            try {
                // Parse out each version part
                major = parseNumber(st);
                if ( st.hasMoreTokens() ) {
                    minor = parseNumber(st);
                }
                if ( st.hasMoreTokens() ) {
                    patch = parseNumber(st);
                }
                if ( st.hasMoreTokens() ) {
                    preReleaseText = st.nextToken();
                    // Only the fourth token is read, and any later ones are ignored.
                    numericFourthPart = Pattern.compile("\\d+").matcher(preReleaseText).matches();
                }
                // Well-formed dots: only a purely numeric fourth part counts as an error
                if ( !part1.contains("..") && !part1.startsWith(".") && !part1.endsWith(".") ) {
                    // StringTokenizer skips empty tokens, so "1..2" or ".1" would otherwise pass.
                    // The dot check leaves such input marked as an error.
                    parseError = numericFourthPart;
                }
            } catch (NumberFormatException e) {
                // major was bad to begin with, give up and use prerelease
            }
            // On error the whole input becomes preReleaseText, and any numbers parsed so far, the
            // build number included, are dropped.
            if ( parseError ) {
                preReleaseText = SemanticVersion;
                major = null;
                minor = null;
                patch = null;
                buildNumber = null;
            }
        } else {
            try {
                // A bare part like "7" becomes major. Non-numeric input such as "beta-3" is kept
                // whole as text, and its build number is cleared.
                major = Integer.valueOf(part1);
            } catch (NumberFormatException e) {
                preReleaseText = SemanticVersion;
                buildNumber = null;
            }
        }
	}

    /**
     * Compare to a version string
     * @see SemanticVersion#compareVersion(OrderedItem)
     * @override {@link Comparable#compareTo(Object)}
     */
    @Override
    public int compareTo(OrderedItem o) {
        // Arguments must be OrderedItem. null fails inside compareVersion when its toString is
        // called.
        return compareVersion((OrderedItem) o);
    }

    /**
     * Versions are equal when they compare as equal
     * @override {@link Object#equals(Object)}
     */
    @Override
    public boolean equals(Object o) {
        // Return true object is the same
        if (this == o) return true;
        // Return false if not the same kind of object
        if ( !(o instanceof OrderedItem) ) return false;
        // Return true if the compared objects are exactly the same, even each part
        return compareVersion((OrderedItem) o) == 0;
    }

    /**
     * Use the object's hash
     * @override {@link Object#hashCode()}
     */
    @Override
    public int hashCode() {
        // Derived only from the canonical form of the parsed version.
        return parsed.hashCode() + 11;
    }

    /**
     * Return original version string
     * @override {@link Object#toString()}
     */
    @Override
    public String toString() {
        // Returns the original input string, not a rebuilt one.
        return parsed.toString();
    }

    
}
