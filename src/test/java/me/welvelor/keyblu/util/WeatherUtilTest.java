package me.welvelor.keyblu.util;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.welvelor.hekrsdk.bean.WeatherBeanResultsNow;
import me.welvelor.keyblu.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private String say(String code, String temperature, String humidity) throws Exception {
        return WeatherUtil.getSuggestion(ctx, new WeatherBeanResultsNow(new JSONObject()
                .put("code", code).put("temperature", temperature).put("humidity", humidity)));
    }

    private int icon(String code) {
        return shadowOf(WeatherUtil.getWeatherDrawable(ctx, code)).getCreatedFromResId();
    }

    @Test
    public void suggestionsFollowTheFirstMatchingRule() throws Exception {
        String[][] cases = {
                {"30", "40", "90", "weather_1"}, {"29", "20", "50", "weather_2"},
                {"20", "-5", "50", "weather_3"}, {"22", "-6", "50", "weather_4"}, {"25", "15", "50", "weather_5"},
                {"0", "33", "35", "weather_6"}, {"0", "34", "20", "weather_7"}, {"0", "34", "75", "weather_8"},
                {"0", "25", "80", "weather_9"}, {"0", "9", "50", "weather_10"}, {"0", "-6", "50", "weather_11"},
                {"0", "28", "50", "weather_12"}, {"0", "40", "50", "weather_13"}, {"0", "15", "35", "weather_14"},
                {"0", "15", "75", "weather_15"}};
        for (String[] c : cases) {
            int id = ctx.getResources().getIdentifier(c[3], "string", ctx.getPackageName());
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], ctx.getString(id), say(c[0], c[1], c[2]));
        }
        assertEquals("", say("0", "15", "50"));
        assertEquals("", say("0", "hot", "50"));
    }

    @Test
    public void iconsByWeatherCode() {
        assertEquals(R.mipmap.weather_sunny, icon("38"));
        assertEquals(R.mipmap.weather_clear, icon("3"));
        assertEquals(R.mipmap.weather_showers, icon("14"));
        assertEquals(R.mipmap.weather_clear_overcast, icon("8"));
        assertEquals(R.mipmap.weather_heavy_snow, icon("37"));
        assertEquals(R.mipmap.weather_n_a, icon("99"));
        assertEquals(R.mipmap.weather_wind, icon("36"));
        assertEquals(R.mipmap.weather_sunny, icon("50"));
    }
}
