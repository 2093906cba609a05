/*
 * Lets list fragments ask their host to reload the other tabs' lists and share a subscriptions
 * count that the host stores.
 */
package ru.prirelix.ui.sleepy;

import ru.prirelix.enu.SleepySelector;

/**
 * Интерфейс контроллера
 * 
 * фрагментов предстваляющих списки
 */
public interface ISleepyController {

	public void refreshLists(SleepySelector currentSleepySelector);

	public int getSubscriptionsCount();

	public void setSubscriptionsCount(int subscriptionsCount);

}
