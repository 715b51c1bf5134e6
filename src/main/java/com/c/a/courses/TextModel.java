/*
 * Carries a plain string as a payload; wrap returns the same instance, or null for other payload
 * types.
 */
package com.c.a.courses;

public class TextModel implements Payload {
    private String text;

    public TextModel(String aText) {
        text = aText;
    }

    public static TextModel wrap(Payload aData) {
        return (aData instanceof TextModel) ? 
                (TextModel)aData : 
                    null;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // Returns the text itself, so a null text gives a null toString.
        return text;
    }
}
