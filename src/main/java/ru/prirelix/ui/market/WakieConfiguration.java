/*
 * Holds which wake-up callers are chosen (a girl, a boy or a robot) and turns that choice into an
 * AlarmPersonType, plus the color, text and icon for each option. The setters keep at least one
 * option on: turning off the last person turns the robot on, and turning the robot off with no
 * person selected turns both people on. Selecting a person while the robot is on switches to that
 * person alone.
 */
package ru.prirelix.ui.market;

import java.io.Serializable;

import ru.prirelix.R;
import ru.prirelix.enu.AlarmPersonType;

public class WakieConfiguration implements Serializable {
    private boolean girl;
    private boolean boy;
    private boolean robot;

    private int mySex;

    public WakieConfiguration(int mySex) {
        this.mySex = mySex;
    }

    /**
     * 0 selects girl only, 1 boy only, 2 and 3 both, and 4 the robot; any other value changes
     * nothing.
     */
    public void initialize(int priorityAsInt) {

        switch (priorityAsInt) {
            case 0:
                girl = true;
                boy = false;
                break;
            case 1:
                girl = false;
                boy = true;
                break;
            case 2:
                girl = true;
                boy = true;
                break;
            case 3:
                girl = true;
                boy = true;
                break;
            case 4:
                robot = true;
                break;
        }
    }

    /**
     * Example: with girl and boy both set, mySex 1 gives PRIORITY_GIRL and any other mySex gives
     * PRIORITY_BOY. With the robot set, or with nothing set, the result is ONLY_ROBOT.
     */
    public AlarmPersonType getPreferencesValue() {
        AlarmPersonType priority = AlarmPersonType.ONLY_ROBOT;
        if (!robot) {
            if (boy && !girl) {
                priority = AlarmPersonType.ONLY_BOY;
            }
            if (girl && !boy) {
                priority = AlarmPersonType.ONLY_GIRL;
            }
            if (girl && boy) {
                priority = mySex == 1 ? AlarmPersonType.PRIORITY_GIRL
                        : AlarmPersonType.PRIORITY_BOY;
            }
        }
        return priority;
    }

    public int getBoyTextColor() {
        return boy && !robot ? R.color.like_black : R.color.gray;
    }

    public String getBoyText() {
        return boy && !robot ? (girl ? "будит парень" : "парень будит") : "парень";
    }

    public int getBoyResId() {
        return isRobot() ? R.drawable.ic_icon_select_m_0 : (isBoy() ? R.drawable.ic_icon_select_m_1
                : R.drawable.ic_icon_select_m_0);
    }

    public int getGirlResId() {
        return isRobot() ? R.drawable.ic_icon_select_w_0
                : (isGirl() ? R.drawable.ic_icon_select_w_1 : R.drawable.ic_icon_select_w_0);
    }

    public int getGirlTextColor() {
        return girl && !robot ? R.color.like_black : R.color.gray;
    }

    public String getGirlText() {
        return girl && !robot ? (boy ? "или девушка" : "девушка будит") : "девушка";
    }

    public String getRobotText() {
        return !robot ? "робот страхует" : "будит робот";
    }

    public boolean isGirl() {
        return girl;
    }

    public void setGirl(boolean girl) {
        // While the robot is on, the argument is ignored and the choice becomes girl only.
        if (robot) {
            this.girl = true;
            this.boy = false;
            this.robot = false;
        } else {
            this.girl = girl;
            if (girl) {
                this.robot = false;
            }
            // Example: the boy is already off and the girl is turned off, leaving no person, so
            // the robot takes over.
            if (!robot && !girl && !boy) {
                this.robot = true;
            }
        }
    }

    public boolean isBoy() {
        return boy;
    }

    public void setBoy(boolean boy) {
        if (robot) {
            this.boy = true;
            this.girl = false;
            this.robot = false;
        } else {
            this.boy = boy;
            if (boy) {
                this.robot = false;
            }
            if (!robot && !girl && !boy) {
                this.robot = true;
            }
        }
    }

    public boolean isRobot() {
        return robot;
    }

    public void setRobot(boolean robot) {
        this.robot = robot;
        if (!robot && !girl && !boy) {
            this.girl = true;
            this.boy = true;
        }
    }

}
