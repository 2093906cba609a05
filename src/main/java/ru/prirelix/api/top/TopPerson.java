package ru.prirelix.api.top;

import ru.prirelix.api.social.FollowPerson;

/**
 * A person in a top list: place, how many people they woke, and their index.
 */
public class TopPerson extends FollowPerson {
    private int position;
    private int waked;
    private float index;

    public int getPosition() {
        return position;
    }

    public int getWaked() {
        return waked;
    }

    public float getIndex() {
        return index;
    }
}
