// Stands in for the cloud service's device record: one device (plain, gateway or sub-device) held by the
// in-memory stand-in cloud (CloudServer) and driven by the stand-in devices (DeviceHub).
package stubcloud;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Device {
    public static final String INDEPENDENT = "INDEPENDENT", GATEWAY = "GATEWAY", SUBDEVICE = "SUBDEVICE";

    public final String devTid;
    /** ownerUid null = bound to nobody. parentDevTid: the gateway's devTid for a SUBDEVICE. */
    public volatile String ctrlKey, bindKey, ownerUid, name, productPublicKey, binType, binVersion,
            devType = INDEPENDENT, parentDevTid, desc = "", logo, androidH5Page, androidPageZipURL, ssid,
            categoryZh, categoryEn, productZh, productEn;
    /** waitingWifi: powered on in setup mode, joins when SmartConfig hands it the Wi-Fi (then online).
     *  forceBind: another user may take it over from its owner; bindable false: refuses any binding. */
    public volatile boolean online, waitingWifi, forceBind, bindable = true;
    public volatile long bindTime;
    /** The device's own state (control-page fields such as "power"), changed by commands. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();

    public Device(String devTid) {
        this.devTid = devTid;
    }

    public boolean isGateway() {
        return GATEWAY.equals(devType);
    }

    public boolean isSub() {
        return SUBDEVICE.equals(devType);
    }

    @Override
    public String toString() {
        return devType + " " + devTid + " '" + name + "' owner=" + ownerUid + " v" + binVersion + (online ? " online" : "");
    }
}
