/*
 * Holds the people of a top list as TopPerson entries. items starts as an empty list rather than
 * null.
 */
package ru.prirelix.api.top;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*top/list*/
public class TopListContainer implements Serializable {
    private List<TopPerson> items = new ArrayList<TopPerson>();

    public List<TopPerson> getItems() {
        return items;
    }
}
