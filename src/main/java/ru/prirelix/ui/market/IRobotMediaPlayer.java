package ru.prirelix.ui.market;

import ru.prirelix.api.market.Robot;

/**
 * Playback state and purchase callbacks used by the robot list rows.
 */
public interface IRobotMediaPlayer {
	public void playDemo(Robot alarm);
	
	public boolean isRobotPlaying(Robot alarm);
	
	public boolean isRobotPreparing(Robot alarm);
	
	public void buyRobot(Robot alarm, String period);
}
