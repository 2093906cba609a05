/*
 * Holds one user's account data as a mutable, serializable bean: name, email, sex, phone,
 * birthdate, the prirelix value and the password, plus subscription and alarm flags and a language
 * list. Callers build it through one of three constructors and then adjust it with setters.
 * getCopy and clone both make new instances through the six-field constructor but carry different
 * state: getCopy keeps id, the four flags and the password, while clone keeps none of those and
 * deep-copies only the birthdate. Neither copy carries the langs list.
 */
package ru.prirelix.api.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Profile implements Serializable, Cloneable {
    private int id;
    private String name;
    private String email;
    private int sex;
    private String phone;
    private Date birthdate;
    private int prirelix;
    private String password;

    /**
     * The constructors never assign these flags, so every new Profile starts subscribed, without
     * SMS subscription, without a forced password change and with safety alarms ignored, until a
     * setter changes them.
     */
    private boolean mSubscribed = true;
    private boolean smsSubscription = false;
    private boolean mNeedPasswordChange;
    private boolean mSafetyAlarmIgnore = true;
    /**
     * Each instance gets its own empty list. getLangs returns this same list object, so changes a
     * caller makes through it change this profile, and setLangs replaces the reference outright.
     */
    private List<Lang> langs = new ArrayList<Lang>();

    /**
     * Profile known only by phone. Sex and prirelix use -1 for unset, and text fields are empty
     * rather than null. The phone is stored as given, without the digit stripping done by
     * setPhone.
     */
    public Profile(String phone) {
        this.phone = phone;
        sex = -1;
        birthdate = null;
        prirelix = -1;
        email = "";
        name = "";
        password = "";
    }

    public Profile(String name, String email, int sex, String phone, Date birthDate, int prirelix) {
        this.name = name;
        this.email = email;
        this.sex = sex;
        this.phone = phone;
        this.birthdate = birthDate;
        this.prirelix = prirelix;
        // Unlike the phone-only constructor, which uses an empty string, this path leaves the
        // password null, so code reading it must handle both.
        this.password = null;
    }

    public Profile(int id, String name, String email, int sex, String phone, Date birthDate, int prirelix) {
        // Delegates first so the shared fields are set, then adds the id. A profile built without
        // this constructor keeps id 0, since no setter for it exists.
        this(name, email, sex, phone, birthDate, prirelix);
        this.id = id;
    }

    /**
     * Builds through the id constructor, so the id is kept, then copies the four flags and the
     * password. The Date object is shared, so changing the copy's birthdate in place also changes
     * this profile's. The copy gets a fresh empty langs list instead of this one.
     */
    public Profile getCopy() {
        Profile profile = new Profile(
			id,
            name,
			email,
			sex,
			phone,
			birthdate,
			prirelix
		);
		profile.setSubscribed(isSubscribed());
        profile.setSmsSubscription(isSmsSubscription());
		profile.setNeedPasswordChange(isNeedPasswordChange());
		profile.setSafetyAlarmIgnore(isSafetyAlarmIgnore());
        profile.setPassword(password);
		return profile;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        // Removes every non-digit character: "+7 (912) 345-67-89" becomes "79123456789". A null
        // argument throws NullPointerException. The constructors store the phone without this
        // step.
        this.phone = phone.replaceAll("\\D", "");
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public int getPrirelix() {
        return prirelix;
    }

    public void setPrirelix(int prirelix) {
        this.prirelix = prirelix;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    public void setSubscribed(boolean mSubscribed) {
        this.mSubscribed = mSubscribed;
    }

    public boolean isNeedPasswordChange() {
        return mNeedPasswordChange;
    }

    public void setNeedPasswordChange(boolean mNeedPasswordChange) {
        this.mNeedPasswordChange = mNeedPasswordChange;
    }

    @Override
    public Object clone() {
        // Does not call super.clone. The result has id 0, a null password, default flag values and
        // an empty langs list. Only the birthdate is copied, as a separate Date, so the copy never
        // shares it.
        return new Profile(name, email, sex, phone, birthdate != null ? (Date) birthdate.clone() : null, prirelix);
    }

	public void setSafetyAlarmIgnore(boolean mSafetyAlarmIgnore) {
		this.mSafetyAlarmIgnore = mSafetyAlarmIgnore;
	}

	public boolean isSafetyAlarmIgnore() {
		return mSafetyAlarmIgnore;
	}

    public boolean isSmsSubscription() {
        return smsSubscription;
    }

    public void setSmsSubscription(boolean smsSubscription) {
        this.smsSubscription = smsSubscription;
    }

    public List<Lang> getLangs() {
        return langs;
    }

    public void setLangs(List<Lang> langs) {
        this.langs = langs;
    }

    @Override
    public String toString() {
        // Lists every scalar field, including the password, but leaves out langs.
        return "Profile{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", sex=" + sex +
                ", phone='" + phone + '\'' +
                ", birthdate=" + birthdate +
                ", prirelix=" + prirelix +
                ", password='" + password + '\'' +
                ", mSubscribed=" + mSubscribed +
                ", smsSubscription=" + smsSubscription +
                ", mNeedPasswordChange=" + mNeedPasswordChange +
                ", mSafetyAlarmIgnore=" + mSafetyAlarmIgnore +
                '}';
    }

    /**
     * Five fixed string keys held on the class, not on an instance, so they are not part of a
     * serialized profile.
     */
    public static final String[] budists = {"only_girl", "only_boy", "priority_girl", "priority_boy", "only_robot"};
}
