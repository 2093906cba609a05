/*
 * Holds nine boolean privacy switches: birthday, stats, age, name, favorite, avatar, next alarm,
 * follow and city. Each has an is and set accessor pair, and all start false. The class is
 * serializable and declares Cloneable.
 */
package ru.prirelix.api.domain;

import java.io.Serializable;

public class PrivateSettings implements Serializable, Cloneable {
	private boolean birthday;
	private boolean stats;
	private boolean age;
	private boolean name;
	private boolean favorite;
	private boolean avatar;
	private boolean next_alarm;
	private boolean follow;
	private boolean city;
	
	public boolean isBirthday() {
		return birthday;
	}
	public void setBirthday(boolean birthday) {
		this.birthday = birthday;
	}
	public boolean isStats() {
		return stats;
	}
	public void setStats(boolean stats) {
		this.stats = stats;
	}
	public boolean isAge() {
		return age;
	}
	public void setAge(boolean age) {
		this.age = age;
	}
	public boolean isName() {
		return name;
	}
	public void setName(boolean name) {
		this.name = name;
	}
	public boolean isFavorite() {
		return favorite;
	}
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	public boolean isAvatar() {
		return avatar;
	}
	public void setAvatar(boolean avatar) {
		this.avatar = avatar;
	}
	/**
	 * This accessor pair keeps the field's underscore in its method names.
	 */
	public boolean isNext_alarm() {
		return next_alarm;
	}
	public void setNext_alarm(boolean next_alarm) {
		this.next_alarm = next_alarm;
	}
	public boolean isFollow() {
		return follow;
	}
	public void setFollow(boolean follow) {
		this.follow = follow;
	}
	public boolean isCity() {
		return city;
	}
	public void setCity(boolean city) {
		this.city = city;
	}
	
	
}
