package com.ralrazo.ical;

import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import java.util.Hashtable;

/**
 * JSON parser with character based input and transient object output.
 * Objects become Hashtables, arrays ObjectLists, and numbers and booleans Strings.
 */
public class JsonParser {

	/**
	 * Marker objects returned by parseValue for structural characters; callers compare them by
	 * identity, so no parsed value can equal one.
	 */
	private final static Object OBJECT_END = new Object();
	private final static Object ARRAY_END = new Object();
	private final static Object COLON = new Object();
	private final static Object COMMA = new Object();
	
	/** JSon escape chars mapped to the single character equivalent
	 */	
	private static Hashtable ESCAPES = new Hashtable();
	
	static {    	
		ESCAPES.put(new Character('"'), new Character('"'));
    	ESCAPES.put(new Character('\\'), new Character('\\'));
    	ESCAPES.put(new Character('/'), new Character('/'));
    	ESCAPES.put(new Character('b'), new Character('\b'));
    	ESCAPES.put(new Character('f'), new Character('\f'));
    	ESCAPES.put(new Character('n'), new Character('\n'));
    	ESCAPES.put(new Character('r'), new Character('\r'));
    	ESCAPES.put(new Character('t'), new Character('\t'));
	}

	/**
	 * Cursor over the characters of the input.
	 */
    static class CharReader {
		
		/**
		 * Character.MAX_VALUE is used as the end marker, so an input character U+FFFF also reads
		 * as end of input.
		 */
		static char EOF = Character.MAX_VALUE;

    	private int position = 0;
    	private int last = 0;
    	private char[] chars;

		/** load the charray */
    	CharReader(String data) {
    		chars = data.trim().toCharArray();
    		last = chars.length - 1;
    	}
    	
    	char reset() {
    	    position = 0;
    	    
    	    // Empty input yields char 0 here rather than EOF.
    	    if (last < 0) return 0;
    	    
    	    return chars[position];
    	}
    	
    	char peek() {
    	    if (position >= last) return EOF;

    		return chars[position];
    	}
    	
    	char next() {
	    	// Once position reaches the last index, next returns EOF without moving, so further
	    	// calls keep returning EOF.
	    	if (position >= last) return EOF;

    		return chars[++position];
    	}
    	
    	char previous() {
 	    	if (position <= 0) return EOF;

    		return chars[--position];
    	}
    }
    
//--------------------------------------------------------------------------------------------	
  
    /** buffer that collects the characters of the current string or number */
    private StringBuffer buffer = new StringBuffer();

    /** the loaded CharArray */
    private CharReader reader;
    
    /** the current character */
    private char currentChar;
    
    /** the last parsed value */
    private Object currentValue;

//--------------------------------------------------------------------------------------------	
    
    private char nextChar() {
    	currentChar = reader.next();
    	return currentChar;
    }

//--------------------------------------------------------------------------------------------	

    /**
	 * Charray startpoint for parsing all JSon styles.
	 *
	 * param reader CharReader obj
	 * param style 0 to start at the beginning, 1 at the current, 2 at the next character
	 */
    private Object startParse(CharReader reader, int style) {
    	
    	this.reader = reader;
    	
    	switch (style) {
    	case 0: this.currentChar = this.reader.reset(); break;
    	case 1: this.currentChar = this.reader.peek(); break;
    	case 2: this.currentChar = this.reader.next(); break;
    	}

    	return parseValue();
    }
    
//--------------------------------------------------------------------------------------------	

    private void appendChar(char c) {
    	buffer.append(c);
    	
    	nextChar();
    }
    
//--------------------------------------------------------------------------------------------	

    private void skipWhitespace() {
       	while (CommonUtils.isWhitespaceChar(currentChar)) {
       		nextChar();
    	}    	
    }
    
//--------------------------------------------------------------------------------------------	

     /**
     * Parse the next value, or return a marker object for a structural character.
	 * Unrecognized characters are skipped and the previous value is returned.
	 *
	 * return Object the parsed value which may also be Strings or Lists of Hashes (dictionaries)
	 */
    private Object parseValue() {
    	
    	Object value;

    	skipWhitespace();

    	char ch = currentChar;
    	if (ch == CharReader.EOF) throw new RuntimeException("unexpected end of input");
    	// Advances before dispatch, so every branch starts one past ch; parseString begins just
    	// after the opening quote.
    	nextChar();
    	
    	switch (ch) {

		case '"': value = parseString(); break;

		case '{': value = parseObject(); break;

		case ',': value = COMMA; break;

		case ':': value = COLON; break;

		case '[': value = parseArray(); break;

		case ']': value = ARRAY_END; break;

		case 'f': 
			// The remaining letters of the literal are skipped by count without being checked;
			// booleans come back as the strings "true" and "false".
			nextChar(); nextChar(); nextChar(); nextChar(); 
		
				value = "false"; break;
		
		case 'n': 
			nextChar(); nextChar(); nextChar();
		
				value = null; break;

		case 't': 
			nextChar(); nextChar(); nextChar();
		
				value = "true"; break;

		case '}': value = OBJECT_END; break;

		// previous undoes the advance above so a number is read from its first character; any
		// other character is skipped and the last value is returned again.
		default:
		
    		// roll  back to the start of a number 
    		currentChar = this.reader.previous();
    		if (Character.isDigit(currentChar) || currentChar == '-') {
    			value = parseNumber();
    		} else {
    			nextChar();
			return currentValue; 
    		}
    	}

        // This replaces the OBJECT_END or ARRAY_END left by a nested container's closing bracket
        // with the container itself, so the enclosing loop does not take it for its own end.
        currentValue = value;

        return currentValue;
    }
    
//--------------------------------------------------------------------------------------------	
  
	/**
	 * Parse a JSon object.
	 *
	 *	return Object a dictionary of Objects, or null if empty
	 */
	private Object parseObject() {
    	Hashtable returnObj = new Hashtable();
    	nextPair:
    	while (true) {
    		// The key is the first token after '{' or ','; for "{}" it is OBJECT_END and the loop
    		// below is skipped.
    		Object key = parseValue();

    	   while (currentValue != OBJECT_END) {
    	   
        	   // discard the colon
    	   		parseValue(); 
        		if (currentValue == OBJECT_END) break;
        	    
        	    Object value = parseValue();
 
        	    // Hashtable rejects null values, so members that parse to null, 0, "" or an empty
        	    // container are dropped rather than stored.
        	    if (value != null) {
 	        	    returnObj.put(key, value);
        	    }
        	    
	        	// A comma starts the next member; anything else, normally OBJECT_END, stays in
	        	// currentValue for the loop test.
	        	if (parseValue() == COMMA) 
	        	   continue nextPair;
        	}
        	break;
    	}
    	
    	// we skip creating on no element as the value null is used in place of empty
    	return returnObj.size() == 0 ? null : returnObj;
	}
    
//--------------------------------------------------------------------------------------------	
     /**
	 * Parse objects from an array JSon structure.
	 *
	 *	return List the list of contiguous objects in the list
	 */
	private Object parseArray() {
		ObjectList returnObj = new ObjectList();
    	nextItem:
    	while (true) {
    		Object value = parseValue();

    		// The test uses currentValue, not value, so "[]" ends at once while a nested list is
    		// still added.
    		while (currentValue != ARRAY_END) {
				
        	    returnObj.add(value);

	        	if (parseValue() == COMMA)
	        	   continue nextItem;
        	}
        	break;
    	}

    	// we skip creating on no element as the value null is used in place of empty
    	return returnObj.size() == 0 ? null : returnObj;
	}
    
//--------------------------------------------------------------------------------------------	

	/**
	 * Parse a number into its string form.
	 */
   private Object parseNumber() {
     	// buffer is shared with parseString; it is cleared here and read back before any other
     	// value is parsed.
     	buffer.setLength(0);
    	
    	if (currentChar == '-') appendCurrent();
    	
    	skipDigits();
    	
    	if (currentChar == '.') {
    		appendCurrent();  
        	skipDigits();
    	}
    	       
    	if (currentChar == 'e' || currentChar == 'E') {
    		appendCurrent();  
        	if (currentChar == '+' || currentChar == '-') appendCurrent();
    		skipDigits();
    	}
    	
    	// Only the exact text "0" maps to null; "-0", "0.0" and "00" stay strings.
    	String result = buffer.toString();

		// a lone zero is returned as null
	    return "0".equals(result) ? null : result; 
    }
     
//--------------------------------------------------------------------------------------------	

   /**
	 * Append digits to the buffer.
	 *
	 *	return count of digits advanced
	 */
    private int skipDigits() {
  	int result = 0;
    	while (Character.isDigit(currentChar)) {
    		appendCurrent();
    		result++;
    	}
	return result;
    }

//--------------------------------------------------------------------------------------------	

    /**
     * Parse a quoted string, resolving escapes.
	 * Returns null for an empty string.
     */
    private Object parseString() {
      	buffer.setLength(0);
      	
      	// The loop stops on the closing quote, which the nextChar after it steps over.
      	while (currentChar != '"') {
      		
      		if (currentChar == CharReader.EOF) throw new RuntimeException("unterminated string");

      		if (currentChar == '\\'){
      		
      			nextChar(); // forward

	      			char c;

      				if (currentChar == 'u') { // utf
      					// Leaves currentChar on the last hex digit, which the appendChar below
      					// steps past.
      					c = parseUnicodeEscape();

      				} else {

      					Object escape = ESCAPES.get(new Character(currentChar));

      					if (escape == null) {
      						// An unknown escape drops the backslash: the loop comes round on the
      						// same character and appends it as is, so \q gives q.
      						continue; 
      					}
      					
      					c = ((Character) escape).charValue();
      				}

      				appendChar(c); // forward

      			} else {
      				appendCurrent(); // forward
      			}
      		}

        nextChar();
      	
    		// An empty string comes back as null, the same as JSON null.
    		if (buffer.length() == 0) {
				return null;
		}

      	String s = buffer.toString();
	    return s;   	
    }

//--------------------------------------------------------------------------------------------	

    
    private void appendCurrent() {
    	appendChar(currentChar);
    }
     
//--------------------------------------------------------------------------------------------	

    /**
	 * Parse the four hex digits of a unicode escape.
	 *
	 *	return char value as a single character from the four digit representation
	 */
    private char parseUnicodeEscape() {
      	
    	StringBuffer localBuffer = new StringBuffer();
	// Called with currentChar on 'u'; reads exactly four characters, e.g. 0041 gives 'A'. Non-hex
	// text throws NumberFormatException, which parse turns into its failure result.
	localBuffer.append(nextChar());
    	localBuffer.append(nextChar());
    	localBuffer.append(nextChar());
    	localBuffer.append(nextChar());
    	
    	return (char) Integer.parseInt(localBuffer.toString(), 16);
    }
    
//--------------------------------------------------------------------------------------------	

    /**
	 * Simple entry to start parsing.
	 * always start in content mode.
	 */
    public Object parse(String data) {

		try {
			// Any failure, including the end-of-input errors and running out of memory, returns a
			// fresh bare Object, which is none of the result types.
			return startParse(new CharReader(data.trim()), 0);

		} catch (OutOfMemoryError e) {
	    	return new Object();
			 
		} catch (Throwable e) {
			return new Object();
		}
    }
}
