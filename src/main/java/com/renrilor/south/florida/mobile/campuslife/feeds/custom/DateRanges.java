/*
 * Decides whether an epoch-millisecond timestamp falls today, yesterday, in the current month,
 * this week or last week, using Joda-Time in the default time zone. The reference day and the week
 * bounds are computed once in the static initializer and then read through Companion. isToday and
 * isYesterday, by contrast, ask for the current date on every call.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.custom;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.ReadablePartial;

public final class DateRanges {
    public static final DateRanges.Companion Companion = new DateRanges.Companion((DefaultConstructorMarker) null);
    private static final DateTime dateToday;
    private static final DateTime dateYesterday;
    private static final LocalDate thisWeekStart;
    private static final LocalDate thisWeekEnd;
    private static final LocalDate lastWeekStart;
    private static final LocalDate lastWeekEnd;

    static {
        // These values are fixed when the class is initialized and are not refreshed later in the
        // process.
        dateToday = DateTime.now();
        dateYesterday = dateToday.minusDays(1);
        // withDayOfWeek(1) moves to Monday of the current ISO week. On a Wednesday, thisWeekStart
        // is the Monday two days back and thisWeekEnd the Sunday four days ahead. Last week is the
        // same Monday-to-Sunday span, seven days earlier.
        thisWeekStart = dateToday.withDayOfWeek(1).toLocalDate();
        thisWeekEnd = DateRanges.thisWeekStart.plusDays(6);
        lastWeekStart = DateRanges.thisWeekStart.minusWeeks(1);
        lastWeekEnd = DateRanges.lastWeekStart.plusDays(6);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final DateTime getDateToday() {
            return dateToday;
        }

        public final LocalDate getThisWeekStart() {
            return DateRanges.thisWeekStart;
        }

        public final LocalDate getThisWeekEnd() {
            return DateRanges.thisWeekEnd;
        }

        public final LocalDate getLastWeekStart() {
            return DateRanges.lastWeekStart;
        }

        public final LocalDate getLastWeekEnd() {
            return DateRanges.lastWeekEnd;
        }

        public final boolean isInCurrentMonth(long date) {
            DateTime dateToCheck = new DateTime(date);
            // Comparing the month number alone would match the same month of any year, so the year
            // is compared too. The comparison is made against the day captured when the class was
            // initialized.
            if (dateToCheck.getMonthOfYear() == getDateToday().getMonthOfYear() && dateToCheck.getYear() == getDateToday().getYear()) {
                return true;
            } else {
                return false;
            }
        }

        public final boolean isThisWeek(long date) {
            // Converting to LocalDate drops the time of day, and the equality checks make both
            // bounds inclusive, so any moment on the Monday or the Sunday still counts.
            LocalDate dateToCheck = (new DateTime(date)).toLocalDate();
            return dateToCheck.isEqual((ReadablePartial) this.getThisWeekStart()) || dateToCheck.isEqual((ReadablePartial) this.getThisWeekEnd()) || dateToCheck.isAfter((ReadablePartial) this.getThisWeekStart()) && dateToCheck.isBefore((ReadablePartial) this.getThisWeekEnd());
        }

        public final boolean isLastWeek(long date) {
            LocalDate dateToCheck = (new DateTime(date)).toLocalDate();
            return dateToCheck.isEqual((ReadablePartial) this.getLastWeekStart()) || dateToCheck.isEqual((ReadablePartial) this.getLastWeekEnd()) || dateToCheck.isAfter((ReadablePartial) this.getLastWeekStart()) && dateToCheck.isBefore((ReadablePartial) this.getLastWeekEnd());
        }

        public final boolean isToday(long date) {
            // LocalDate(long) takes the calendar day of the timestamp in the default zone, so any
            // time on the current day matches.
            return LocalDate.now().equals(new LocalDate(date));
        }

        public final boolean isYesterday(long date) {
            return Intrinsics.areEqual(LocalDate.now().minusDays(1), new LocalDate(date));
        }
    }
}
