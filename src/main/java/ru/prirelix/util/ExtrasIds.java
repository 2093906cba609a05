/*
 * Declares an empty public class with no fields or methods.
 */
package ru.prirelix.util;

public class ExtrasIds {
}
