/*
 * Holds a follow list as read from the server: a count and the people in it. items starts as an
 * empty list rather than null.
 */
package ru.prirelix.api.social;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*social/follow/list*/
public class FollowListContainer implements Serializable {
    private int count;
    private List<FollowPerson> items = new ArrayList<FollowPerson>();

    public int getCount() {
        return count;
    }

    public List<FollowPerson> getItems() {
        return items;
    }
}
