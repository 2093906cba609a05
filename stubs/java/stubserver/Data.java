/*
 * Part of the replacement for the app's own server, which can't be had (see StubServer).
 * The server's state: the classes below are filled from stubs/data/seed.json at start
 * (snake_case keys, read with Gson) and then changed by the requests. Fields marked
 * transient are run-time state that the seed does not hold.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Data {

    /** The whole seed file, and the server's state built from it. */
    static final class Seed {
        List<Country> countries = new ArrayList<Country>();
        String geoip = "RU";
        List<Lang> langs = new ArrayList<Lang>();
        List<String> modules = new ArrayList<String>();
        double costPerMin;
        String currency = "RUB", currencyName = "";
        int freeDuration, limitPaidMinutes, paymentTimeout;
        int defaultRobot;
        Map<String, Price> plusPrices = new HashMap<String, Price>();
        List<User> users = new ArrayList<User>();
        List<Robot> robots = new ArrayList<Robot>();
        List<Record> records = new ArrayList<Record>();
        List<Banner> banners = new ArrayList<Banner>();
        List<int[]> follows = new ArrayList<int[]>();
    }

    static final class Country {
        int id, digits;
        String title, prefix, phoneCode, trunk;
    }

    static final class Lang {
        String alias, title;
    }

    static final class User {
        int id, sex = -1, countryId = 1, robotId;
        String phone, password, name, email = "", birthday = "", prirelix = "only_robot", region = "";
        boolean isSubscription, isSafetyAlarmIgnore, isSmsMe, developer, tutorOld;
        List<String> langs = new ArrayList<String>();
        List<Alarm> alarms = new ArrayList<Alarm>();
        String transport = "push";
        transient String restoreCode, mainUdid, mainName;
        transient int primaryPhone, payPhone;
        transient boolean newPwd, minutesActive = true, tutorNewShown, tutorOldShown;
        transient byte[] avatar;
        transient Date plusUntil;
        transient List<Phone> phones = new ArrayList<Phone>();
        transient List<String> tokens = new ArrayList<String>();
        transient Map<Integer, Date> bought = new HashMap<Integer, Date>();
        transient Map<Integer, Integer> contentCursor = new HashMap<Integer, Integer>();
        transient Map<String, Boolean> config = new HashMap<String, Boolean>();
        transient Set<String> bannerReactions = new HashSet<String>();
    }

    static final class Phone {
        int id;
        String phone, code;
        boolean confirmed;
    }

    static final class Alarm {
        int id, safetyAlarm;
        String date, time;
        List<String> frequency;
        boolean isActive = true;
        transient Date created;
        transient Set<String> calledDays = new HashSet<String>();
    }

    static final class Price {
        float value, price;
        boolean isSale;
    }

    static final class Robot {
        int id, contents;
        String title, desc = "", color = "#3F7FBF", author = "", slug;
        boolean isLiveCall;
        Map<String, Price> price;
        Map<Integer, Integer> votes = new HashMap<Integer, Integer>();
    }

    static final class Paid {
        String status = "paid", abuseStatus = "none", cause;
        boolean isPayTwo;
        int minutes;
        double amount;
    }

    static final class Comment {
        int id, user, agoHours;
        String content;
        List<Comment> replies = new ArrayList<Comment>();
        transient Date created;
    }

    static final class Record {
        int id, sleepy, prirelix, payer, duration, plays, agoHours;
        boolean published;
        Map<Integer, Integer> votes = new HashMap<Integer, Integer>();
        Map<Integer, Integer> privateVotes = new HashMap<Integer, Integer>();
        List<Integer> favorites = new ArrayList<Integer>();
        List<Integer> agreed = new ArrayList<Integer>();
        List<Comment> comments = new ArrayList<Comment>();
        Paid paid;
        transient Date datetime;
        transient Set<Integer> hiddenFor = new HashSet<Integer>();
        transient Map<Integer, String> complaints = new HashMap<Integer, String>();
    }

    static final class Banner {
        int id, objectId;
        String type = "banner", section = "main", action = "none", url = "";
    }

    /** A payment asked for through billing; it stays pending until a test calls markPaid. */
    static final class Payment {
        int id, userId, robotId;
        String kind, period, method;
        double amount;
        boolean paid;
        Date created;
        List<Integer> records = new ArrayList<Integer>();
    }

    /** A subscription to wake the sleepyheads of one minute. */
    static final class Sub {
        int userId;
        Date at;
        String schema;
    }

    private Data() {
    }
}
