/*
 * Carries the rating returned after a vote, and it stays 0 when the reply gives none.
 */
package ru.prirelix.api.market;

import ru.prirelix.api.response.Response;

public class RobotVoteResponse extends Response {

    private float rating;

    public RobotVoteResponse() {
        super("ok", "No_error");
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }
}
