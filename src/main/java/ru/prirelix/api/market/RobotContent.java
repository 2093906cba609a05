package ru.prirelix.api.market;

import java.io.Serializable;

/**
 * Content of a robot call, bound by Gson: id, link (audio URL) and robot_id.
 */
public class RobotContent implements Serializable {

    private int id;
    private int robotId;
    private String link;

    public int getId() {
        return id;
    }

    public int getRobotId() {
        return robotId;
    }

    public String getLink() {
        return link;
    }
}
