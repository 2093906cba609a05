/*
 * Callbacks the robot list uses to play a robot's demo, check its playback state and buy it for a
 * period.
 */
package ru.prirelix.ui.market;

import ru.prirelix.api.market.Robot;

public interface IRobotMediaPlayer {
	public void playDemo(Robot robot);
	
	public boolean isRobotPlaying(Robot robot);
	
	public boolean isRobotPreparing(Robot robot);
	
	public void buyRobot(Robot robot, String period);
}
