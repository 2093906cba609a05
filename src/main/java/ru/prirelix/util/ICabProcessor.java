/*
 * Lets CabMultiChoiceListener ask whether an action-menu item id is handled, and then run that
 * action for the current selection.
 */
package ru.prirelix.util;

public interface ICabProcessor {

	public boolean isItemSupported(int itemId);
	public void processSelectedItems(int itemId);

}
