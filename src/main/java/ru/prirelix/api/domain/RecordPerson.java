/*
 * Describes one participant of a record as a serializable bean: id, name, age, region, country id
 * and prefix, sex and avatar. The only derived value is getAgeAsString, which turns the numeric
 * age into display text.
 */
package ru.prirelix.api.domain;

import java.io.Serializable;

import ru.prirelix.util.StringUtils;

public class RecordPerson implements Serializable {
	/**
	 * A fixed version id keeps serialized instances compatible for as long as it stays 1L.
	 */
	private static final long serialVersionUID = 1L;

	private int _id;
    private String _name;
    private int _age;
    private String _region;
    private int _country_id;
    private int _sex;
    private String _avatar;

    private String countryPrefix;
	
	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	/**
	 * An age of 0 counts as unknown and yields an empty string. Any other value, negatives
	 * included, is passed with the three Russian forms of "year" to getPluralString, which chooses
	 * the form.
	 */
	public String getAgeAsString() {
		return _age == 0 ? "" :
				StringUtils.getPluralString(_age, "год", "года", "лет");
	}

	public int getAge() {
		return _age;
	}

	public void setAge(int _age) {
		this._age = _age;
	}

	public String getRegion() {
		return _region;
	}

	public void setRegion(String _region) {
		this._region = _region;
	}

	public int getCountry_id() {
		return _country_id;
	}

	public void setCountry_id(int _country_id) {
		this._country_id = _country_id;
	}

	public int getSex() {
		return _sex;
	}

	public void setSex(int _sex) {
		this._sex = _sex;
	}

	public String getAvatar() {
		return _avatar;
	}

	public void setAvatar(String _avatar) {
		this._avatar = _avatar;
	}

    public String getCountryPrefix() {
        return countryPrefix;
    }

    public void setCountryPrefix(String countryPrefix) {
        this.countryPrefix = countryPrefix;
    }
}
