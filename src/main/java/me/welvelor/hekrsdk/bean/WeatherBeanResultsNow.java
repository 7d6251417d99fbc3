/*
 * Pulls the four current-weather strings out of one JSON object when constructed.
 */
package me.welvelor.hekrsdk.bean;

import org.json.JSONObject;

/**
 * The current weather of a city; all values are strings (code 0..38, degrees Celsius, % humidity).
 */
public class WeatherBeanResultsNow {

    private String text;
    private String code;
    private String temperature;
    private String humidity;

    /**
     * Any absent key becomes "" instead of null, so callers that parse temperature or code must
     * handle the empty string.
     */
    public WeatherBeanResultsNow(JSONObject o) {
        text = o.optString("text");
        code = o.optString("code");
        temperature = o.optString("temperature");
        humidity = o.optString("humidity");
    }

    public String getText() {
        return text;
    }

    public String getCode() {
        return code;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getHumidity() {
        return humidity;
    }
}
