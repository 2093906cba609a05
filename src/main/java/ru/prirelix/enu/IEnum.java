/*
 * Shared contract for enums that expose a string label.
 */
package ru.prirelix.enu;

public interface IEnum {
    public String getLabel();
}
