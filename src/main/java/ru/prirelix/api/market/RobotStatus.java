/*
 * Serializable purchase state of one robot, bound by Gson from the robot's status key. It holds
 * availability, whether the robot is set, the payment method, the expiry text and a vote value.
 */
package ru.prirelix.api.market;

import java.io.Serializable;

public class RobotStatus implements Serializable {

    /**
     * Gson binds isAvailable and isSet from the keys is_available and is_set.
     */
    private boolean isAvailable;
    private boolean isSet;
    private String payMethod;
    /**
     * Kept as raw text, which Robot.getExpireDate parses with DateHelper, so its format must match
     * what that parser accepts.
     */
    private String expire;
    private int vote;

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public boolean isSet() {
        return isSet;
    }

    public void setSet(boolean set) {
        isSet = set;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public int getVote() {
        return vote;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    @Override
    public String toString() {
        return "RobotStatus{" +
                "isAvailable=" + isAvailable +
                ", isSet=" + isSet +
                ", payMethod='" + payMethod + '\'' +
                ", expire='" + expire + '\'' +
                ", vote='" + vote + '\'' +
                '}';
    }
}
