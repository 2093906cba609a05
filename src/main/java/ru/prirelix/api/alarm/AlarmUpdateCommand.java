/*
 * Declares a class with no members, so it holds no state.
 */
package ru.prirelix.api.alarm;

public class AlarmUpdateCommand {

}
