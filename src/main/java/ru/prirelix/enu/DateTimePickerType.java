/*
 * Selects which parts a picker offers: date, time or both.
 */
package ru.prirelix.enu;

public enum DateTimePickerType {
    DATE_ONLY,
    TIME_ONLY,
    DATE_AND_TIME;
}
