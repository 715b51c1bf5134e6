/*
 * Pairs an int code with a CharSequence message; both public fields stay mutable after
 * construction.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

public class CodedMessage {
    public int code;
    public CharSequence message;

    public CodedMessage(int code, CharSequence message) {
        this.code = code;
        this.message = message;
    }
}
