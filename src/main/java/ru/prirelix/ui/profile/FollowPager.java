package ru.prirelix.ui.profile;

import android.app.Activity;

import java.util.Collection;

import ru.prirelix.api.social.FollowListCommand;
import ru.prirelix.api.social.FollowListContainer;
import ru.prirelix.api.social.FollowPerson;
import ru.prirelix.core.PageIterator;
import ru.prirelix.core.ResourcePager;

/**
 * Pages the people a user follows ("he") or who follow the user ("him").
 */
public class FollowPager extends ResourcePager<FollowPerson> {

    private Activity activity;
    private int userId;
    private String type;

    public FollowPager(Activity activity) {
        this.activity = activity;
        // Starts as true so the first page is requested.
        hasMore = true;
    }

    @Override
    protected Object getId(FollowPerson person) {
        return person.getId();
    }

    @Override
    public PageIterator<FollowPerson> createIterator(int page, int size) {
        if (page >= 1) {
            followPageIterator.setOffset((page - 1) * PageIterator.LIMIT);
        }
        return followPageIterator;
    }

    PageIterator<FollowPerson> followPageIterator = new PageIterator<FollowPerson>() {
        @Override
        protected Collection<FollowPerson> nextInternal(int offset, int limit) {
            FollowListCommand command = new FollowListCommand(activity);
            command.setUserId(userId);
            command.setType(type);
            command.setOffset(offset);
            command.setLimit(limit);
            FollowListContainer container = command.getResponse().getFollowListContainer();
            // A failed request brings no list; the loader reports it as a load error.
            if (container == null) {
                throw new IllegalStateException("Follow list is not loaded");
            }
            return container.getItems();
        }
    };

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
