/*
 * Declares an empty public class with no fields or methods.
 */
package com.renrilor.south.florida.mobile.campuslife.email.send;

public class EmailSendState {
}
