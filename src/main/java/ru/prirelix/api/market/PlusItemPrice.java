package ru.prirelix.api.market;

/**
 * Price of Plus through one payment channel; same keys as Price.
 */
public class PlusItemPrice extends Price {
}
