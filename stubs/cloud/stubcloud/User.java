// Stands in for the cloud service's user account record, held by the in-memory stand-in cloud (CloudServer).
package stubcloud;

import java.util.LinkedHashMap;
import java.util.Map;

public class User {
    public final String uid;
    /** Either may be null (an account made by a third-party login has neither until it is upgraded). */
    public volatile String phone, email, pwd, firstName, lastName, age, gender, avatarUrl;
    /** An e-mail account can log in only once its address is verified. */
    public volatile boolean verified = true;
    /** Security question answers (name, birthday yyyyMMdd, id number); null until set. */
    public volatile String secName, secBirthday, secId;
    /** Third-party identities: type ("QQ", "WECHAT", "SINA", "TWITTER", "FACEBOOK", "GOOGLE") -> open id. */
    public final Map<String, String> third = new LinkedHashMap<>();
    /** Push client id and tag bound by the app. */
    public volatile String pushClientId, pushTag;

    public User(String uid) {
        this.uid = uid;
    }

    /** The account name shown to others: phone, else e-mail, else the name. */
    public String account() {
        return phone != null ? phone : email != null ? email : lastName == null ? uid : lastName;
    }

    @Override
    public String toString() {
        return "User " + uid + " " + account();
    }
}
