/*
 * Holds the winners reply, filled by Gson, as a count and nested lists of TopPerson.
 */
package ru.prirelix.api.top;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*top/winners*/
public class WinnersContainer implements Serializable {
    private int count;
    private List<List<TopPerson>> items = new ArrayList<List<TopPerson>>();

    public TopPerson getWinner() {
        // Returns the first person of the first inner list, or null when the outer list or that
        // first inner list is empty.
        if (items.size() > 0) {
            List<TopPerson> resList = items.get(0);
            if (resList.size() > 0) {
                return resList.get(0);
            }
        }
        return null;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
