/*
 * Empty marker class with no fields or methods at all.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

public class LogoutEvent {
}
