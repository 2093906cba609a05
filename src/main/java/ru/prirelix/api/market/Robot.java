/*
 * Serializable description of one market robot as the server sends it, bound by Gson in
 * RobotListResponse. It carries display texts and images, a price set per period, purchase status,
 * payment status, voting data and call details. Two helpers sit on top of the plain accessors. One
 * compares the stored call details with another set and logs the result. The other turns the
 * status expiry text into a Date.
 */
package ru.prirelix.api.market;

import java.io.Serializable;
import java.util.Date;

import ru.prirelix.api.domain.PaymentStatus;
import ru.prirelix.util.DateHelper;
import ru.prirelix.util.LogUtils;

public class Robot implements Serializable {

    private int id;
    private String title;
    private String desc;
    private String cover;
    private String icon;
    private String color;
    private String author;
    private String demo;

    /**
     * Has a getter but no setter, so it is filled only by Gson, which writes the field directly
     * from the slug key.
     */
    private String slug;

    /**
     * Gson maps this to the key is_live_call, and isCanVote to is_can_vote.
     */
    private boolean isLiveCall;

    /**
     * Null when the reply omits the price key.
     */
    private PriceContainer price;
    private RobotStatus status;
    /**
     * Gson fills this from the payment_status key.
     */
    private PaymentStatus paymentStatus;

    private boolean isCanVote;
    private float rating;

    /**
     * Bound from the call key and compared against other details by equalsRobotDetails.
     */
    private RobotDetails call;


    /**
     * Check if this.call equal details
     * @param details other details for compare
     * @return result
     */
    public boolean equalsRobotDetails(RobotDetails details){
        // A null call never matches, even when details is also null. Otherwise RobotDetails.equals
        // compares all four strings field by field.
        boolean equals=call!=null&&call.equals(details);
        // Logs the outcome and both detail sets on every call.
        LogUtils.d(Robot.class.getName(),"equalsRobotDetails: "+equals+". this.call = "+call+", other details: "+details);
        return equals;
    }

    public Date getExpireDate() {
        // Returns null without a status. Otherwise the expire text goes to DateHelper.parse, whose
        // handling of a null or malformed value decides the result.
        return getStatus()!=null? DateHelper.parse(getStatus().getExpire()):null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSlug() {
        return slug;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDemo() {
        return demo;
    }

    public void setDemo(String demo) {
        this.demo = demo;
    }

    public boolean isLiveCall() {
        return isLiveCall;
    }

    public void setLiveCall(boolean liveCall) {
        isLiveCall = liveCall;
    }

    public PriceContainer getPrice() {
        return price;
    }

    public void setPrice(PriceContainer price) {
        this.price = price;
    }

    public RobotStatus getStatus() {
        return status;
    }

    public void setStatus(RobotStatus status) {
        this.status = status;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(PaymentStatus paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public boolean isCanVote() {
        return isCanVote;
    }

    public void setCanVote(boolean canVote) {
        isCanVote = canVote;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public RobotDetails getCall() {
        return call;
    }

    public void setCall(RobotDetails call) {
        this.call = call;
    }

    @Override
    public String toString() {
        // Lists every field, including the nested price, status and call through their own
        // toString.
        return "Robot{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", isCanVote='" + isCanVote + '\'' +
                ", rating='" + rating + '\'' +
                ", color='" + color + '\'' +
                ", author='" + author + '\'' +
                ", demo='" + demo + '\'' +
                ", slug='" + slug + '\'' +
                ", cover='" + cover + '\'' +
                ", isLiveCall=" + isLiveCall +
                ", price=" + price +
                ", status=" + status +
                ", paymentStatus=" + paymentStatus +
                ", call=" + call +
                '}';
    }
}
