package ru.prirelix.api.domain;

import java.io.Serializable;

/**
 * Public profile of a user, bound by Gson with snake_case naming: hasAvatar is has_avatar,
 * isFollow is is_follow.
 */
public class ProfileSocial implements Serializable {
	private String name;
	private boolean hasAvatar;
	/**
	 * 1 male, 0 female, -1 unset, as in Profile.
	 */
	private int sex = -1;
	private int age;
	private Country country;
	private boolean isFollow;

	public String getName() {
		return name;
	}

	public boolean isHasAvatar() {
		return hasAvatar;
	}

	public boolean isFemale() {
		return sex == 0;
	}

	public int getAge() {
		return age;
	}

	public Country getCountry() {
		return country;
	}

	public boolean isFollow() {
		return isFollow;
	}

	public static class Country implements Serializable {
		private String title;

		public String getTitle() {
			return title;
		}
	}
}
