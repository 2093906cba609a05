/*
 * Holds five integer totals as a serializable bean: total duration, woken-by and waked counts,
 * plays and gifts. Each starts at 0, and the setters store any value, including negatives, without
 * checking it or linking it to the other fields.
 */
package ru.prirelix.api.domain;

import java.io.Serializable;

public class SocialStats implements Serializable, Cloneable {
	private int totalDuration;
	private int totalWokenBy;
	private int totalWaked;
	private int plays;
	private int gifts;
	
	public int getTotalDuration() {
		return totalDuration;
	}
	public void setTotalDuration(int totalDuration) {
		this.totalDuration = totalDuration;
	}
	public int getTotalWokenBy() {
		return totalWokenBy;
	}
	public void setTotalWokenBy(int totalWokenBy) {
		this.totalWokenBy = totalWokenBy;
	}
	public int getTotalWaked() {
		return totalWaked;
	}
	public void setTotalWaked(int totalWaked) {
		this.totalWaked = totalWaked;
	}
	public int getPlays() {
		return plays;
	}
	public void setPlays(int plays) {
		this.plays = plays;
	}
	public int getGifts() {
		return gifts;
	}
	public void setGifts(int gifts) {
		this.gifts = gifts;
	}
}
