package ru.prirelix.api.social;

import java.io.Serializable;

/**
 * A person in a follow list, bound by Gson: id, name, has_avatar.
 */
public class FollowPerson implements Serializable {
    private int id;
    private String name;
    private boolean hasAvatar;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean hasAvatar() {
        return hasAvatar;
    }
}
