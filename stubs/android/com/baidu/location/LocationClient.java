// Stand-in for the Baidu location SDK LocationClient (no location service here). The fix comes from the system property
// "baidu.location.fix" = "<latitude>,<longitude>" (e.g. -Dbaidu.location.fix=39.9,116.4, or System.setProperty in a test):
// start answers it as type 161, or type 62 (failure) when it is unset or unreadable. Answers arrive on the main looper.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    public static final String FIX_PROPERTY = "baidu.location.fix";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = read();
            for (BDLocationListener l : new ArrayList<>(listeners)) {
                l.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    private static BDLocation read() {
        String fix = System.getProperty(FIX_PROPERTY);
        if (fix != null) {
            String[] parts = fix.split(",");
            try {
                if (parts.length == 2) {
                    return new BDLocation(BDLocation.TypeNetWorkLocation, Double.parseDouble(parts[0].trim()),
                            Double.parseDouble(parts[1].trim()));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return new BDLocation(BDLocation.TypeCriteriaException, Double.MIN_VALUE, Double.MIN_VALUE);
    }
}
