/*
 * Drives ScrollingActivity's weather panel under Robolectric, setting or clearing the
 * "baidu.location.fix" property that the location stub reads to decide whether a fix arrives. Each
 * test then checks the city, temperature, humidity, icon and suggestion, and the "Hekr_location"
 * cache. The @After step clears the property so that a fix set in one test cannot leak into the
 * next.
 */
package me.welvelor.keyblu.fragment;

import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;
import me.welvelor.keyblu.activity.ScrollingActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WeatherFragmentTest extends ScreenTest {

    @After
    public void noFix() {
        System.clearProperty("baidu.location.fix");
    }

    /**
     * Reads which mipmap resource the weather ImageView's drawable was created from, through its
     * Robolectric shadow, so icons are compared by resource id.
     */
    private int icon(ScrollingActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.img_weather)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void locatedWeatherWithHumidityIconAndSuggestion() {
        System.setProperty("baidu.location.fix", "39.9,116.4");
        login();
        ScrollingActivity a = launch(ScrollingActivity.class);
        waitFor(() -> text(a, R.id.tv_name).equals("Beijing"));
        assertEquals("25℃", text(a, R.id.tv_temperature));
        assertEquals("Humidity 40%", text(a, R.id.tv_humidity));
        assertEquals(R.mipmap.weather_sunny, icon(a));
        assertEquals(a.getString(R.string.weather_12), text(a, R.id.suggestion));
        // A successful fix is cached as "latitude:longitude" with a colon, not with the comma the
        // property uses.
        assertEquals("39.9:116.4", SpCache.getString("Hekr_location", ""));
    }

    @Test
    public void withoutAFixTheCachedOrDefaultCityIsShown() {
        login();
        ScrollingActivity a = launch(ScrollingActivity.class);
        waitFor(() -> text(a, R.id.tv_name).equals("New York"));
        assertEquals("Location unavailable", text(a, R.id.suggestion));
        assertEquals(R.mipmap.weather_clear, icon(a));
        // the place of the last fix is used next time
        SpCache.putString("Hekr_location", "31.23:121.47");
        ScrollingActivity b = launch(ScrollingActivity.class);
        waitFor(() -> text(b, R.id.tv_name).equals("Shanghai"));
        assertEquals(R.mipmap.weather_cloudy, icon(b));
    }

    @Test
    public void aFailedFixArrivingAfterTheScreenClosedIsHarmless() {
        login();
        // The screen is created and destroyed at once, so the location answer is still queued on
        // the main looper. It is a failure, because no property is set. settle then runs it with
        // no screen alive, and the test passes as long as nothing throws.
        Robolectric.buildActivity(ScrollingActivity.class).create().start().stop().destroy();
        settle();
        quiet();
    }
}
