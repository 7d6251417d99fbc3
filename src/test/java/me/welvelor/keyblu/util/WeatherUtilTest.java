/*
 * Checks that WeatherUtil.getSuggestion picks its text from a table of code, temperature and
 * humidity rows, and that getWeatherDrawable maps a few codes to icons.
 */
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

    @Test
    public void suggestionsFollowTheFirstMatchingRuleAndIconsTheCode() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // code temperature humidity -> weather_N (0: no suggestion)
        for (String c : ("30 40 90 1,29 20 50 2,20 -5 50 3,22 -6 50 4,25 15 50 5,0 33 35 6,0 34 20 7,0 34 75 8,0 25 80 9,"
                + "0 9 50 10,0 -6 50 11,0 28 50 12,0 40 50 13,0 15 35 14,0 15 75 15,0 15 50 0,0 hot 50 0").split(",")) {
            // For example, the row "30 40 90 1" builds code 30, temperature 40 and humidity 90,
            // and expects the text of R.string.weather_1. The whole row serves as the failure
            // message.
            String[] v = c.split(" ");
            // getIdentifier returns 0 for weather_0, which names no string, so those rows expect
            // an empty suggestion; "0 hot 50 0" shows that an unreadable temperature gives none.
            int id = ctx.getResources().getIdentifier("weather_" + v[3], "string", ctx.getPackageName());
            assertEquals(c, id == 0 ? "" : ctx.getString(id), WeatherUtil.getSuggestion(ctx, new WeatherBeanResultsNow(
                    new JSONObject().put("code", v[0]).put("temperature", v[1]).put("humidity", v[2]))));
        }
        int[] icons = {R.mipmap.weather_clear_overcast, R.mipmap.weather_n_a, R.mipmap.weather_wind, R.mipmap.weather_sunny};
        String[] codes = {"8", "99", "36", "50"};
        for (int i = 0; i < codes.length; i++) {
            // Icons are compared by the resource id the drawable was made from, and the unknown
            // code 99 expects the n_a icon.
            assertEquals(codes[i], icons[i], shadowOf(WeatherUtil.getWeatherDrawable(ctx, codes[i])).getCreatedFromResId());
        }
    }
}
