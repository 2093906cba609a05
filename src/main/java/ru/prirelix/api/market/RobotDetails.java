/*
 * Serializable set of four text values attached to a robot's call: audio, image, contact and
 * ringtone. Robot.equalsRobotDetails relies on the equals here to tell whether stored details
 * differ from a new set.
 */
package ru.prirelix.api.market;

import java.io.Serializable;

public class RobotDetails implements Serializable {

    private String audio;
    private String image;
    private String contact;
    private String ringtone;
    
    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // RobotDetails.
        if (o == null || getClass() != o.getClass()) return false;

        RobotDetails that = (RobotDetails) o;

        // A null field equals only a null field in the other object. Comparison is by string value.
        if (audio != null ? !audio.equals(that.audio) : that.audio != null) return false;
        if (contact != null ? !contact.equals(that.contact) : that.contact != null) return false;
        if (image != null ? !image.equals(that.image) : that.image != null) return false;
        return ringtone != null ? ringtone.equals(that.ringtone) : that.ringtone == null;

    }

    @Override
    public int hashCode() {
        // Chains the four field hashes with the usual multiplier 31, in the order audio, image,
        // contact, ringtone. These are the same four fields equals compares.
        int result = audio.hashCode();
        result = 31 * result + image.hashCode();
        result = 31 * result + contact.hashCode();
        result = 31 * result + ringtone.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "RobotDetails{" +
                "audio='" + audio + '\'' +
                ", image='" + image + '\'' +
                ", contact='" + contact + '\'' +
                ", ringtone='" + ringtone + '\'' +
                '}';
    }
}
