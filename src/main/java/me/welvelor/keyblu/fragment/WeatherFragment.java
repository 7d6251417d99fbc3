/*
 * Shows the current weather in a fragment. Once the view is inflated, it binds the text and image
 * views and asks the Baidu location client for a single fix. It turns that fix into a location
 * string, or uses a cached or default place when the fix fails, and passes it to
 * HekrUserAction.getWeather, whose listener fills the views. The last location string and the
 * location result code are kept in fields, so the public getWeather() can refresh for the same
 * place and the suggestion line can report a failed fix. initView runs before initLocation because
 * the location callback ends up writing to those views.
 */
package me.welvelor.keyblu.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.WeatherBeanResultsNow;
import me.welvelor.hekrsdk.util.HekrCodeUtil;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.MyApplication;
import me.welvelor.keyblu.util.WeatherUtil;

public class WeatherFragment extends Fragment {
    private HekrUserAction hekrUserAction;
    private ImageView img_weather;
    private TextView tv_name;
    private TextView tv_humidity;
    private TextView tv_temperature;
    private TextView tv_suggestion;
    /**
     * Last place string sent for weather; it stays null until the first location result, so
     * getWeather() does nothing before then.
     */
    private String location;
    /**
     * Result code of the latest location attempt; getWeatherSuccess compares it with
     * TypeCriteriaException to show a location error in place of the suggestion.
     */
    private int locationErrorCode = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before initLocation because the location listener calls getWeather, which uses this
        // field.
        hekrUserAction = HekrUserAction.getInstance(getActivity());
        initView(view);
        initLocation();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_weather, container, false);
    }

    protected void initView(View view) {
        tv_humidity = view.findViewById(R.id.tv_humidity);
        tv_temperature = view.findViewById(R.id.tv_temperature);

        // The asset font is loaded on each view creation and applied only to the temperature text.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueUltraLight.ttf");
        tv_temperature.setTypeface(typeFace);

        tv_name = view.findViewById(R.id.tv_name);
        img_weather = view.findViewById(R.id.img_weather);
        tv_suggestion = view.findViewById(R.id.suggestion);
    }

    //获取当前地址
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);//设置定位模式为低功耗
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        option.setScanSpan(0);//仅定位一次
        option.setIsNeedLocationDescribe(true);//设置需要地址描述
        option.setIsNeedLocationPoiList(true);//设置需要POI列表
        option.setIgnoreKillProcess(false);//设置在stop的时候杀死定位进程
        option.setEnableSimulateGps(false);//设置不需要gps仿真结果
        option.setIsNeedAddress(true);

        // The application context keeps the client from holding the activity after the fragment
        // goes away; the result may arrive after that, so it also serves the language lookup.
        final Context context = getActivity().getApplicationContext();
        final LocationClient mLocationClient = new LocationClient(context);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Recorded before branching so the weather callback, which runs later, can tell
                // whether the place came from a real fix.
                locationErrorCode = bdLocation.getLocType();
                //定位失败时使用上次保存的位置或默认城市
                if (bdLocation.getLocType() == BDLocation.TypeCriteriaException) {
                    if (HekrCodeUtil.getLanguage(context) == 1) {
                        // Falls back to the last saved location string, or to a fixed city name
                        // when none was saved; which default is used depends on whether
                        // getLanguage returns 1.
                        location = SpCache.getString("Hekr_location", "beijing");
                    } else {
                        location = SpCache.getString("Hekr_location", "New York");
                    }
                } else {
                    Double latitude = bdLocation.getLatitude();
                    Double longitude = bdLocation.getLongitude();
                    // Builds "latitude:longitude", e.g. 31.2 and 121.5 give "31.2:121.5", and
                    // saves it so a later failed fix can reuse it.
                    location = TextUtils.concat(String.valueOf(latitude), ":", String.valueOf(longitude)).toString();
                    SpCache.putString("Hekr_location", location);
                }
                Log.d("location", location);
                getWeather(location);
                // Stops the client after the first result; with a scan span of 0 only one result
                // is requested anyway.
                mLocationClient.stop();
            }
        });
        mLocationClient.start();
    }

    //获取天气
    private void getWeather(String location) {
        hekrUserAction.getWeather(location, WeatherUtil.HEKR_WEATHER, new HekrUser.GetWeatherListener() {
            @Override
            public void getWeatherSuccess(WeatherBeanResultsNow now, String cityName) {
                // The request finishes asynchronously, and without this check a result arriving
                // after the fragment is detached would call getString and getActivity with no
                // host.
                if (isAdded()) {
                    tv_temperature.setText(TextUtils.concat(now.getTemperature(), "℃"));
                    tv_humidity.setText(getString(R.string.humidity, now.getHumidity()));
                    tv_name.setText(cityName);
                    SpCache.putString("Hekr_city", cityName);
                    img_weather.setImageDrawable(WeatherUtil.getWeatherDrawable(getActivity(), now.getCode()));
                    if (locationErrorCode == BDLocation.TypeCriteriaException) {
                        tv_suggestion.setText(R.string.weather_location_error);
                    } else {
                        tv_suggestion.setText(WeatherUtil.getSuggestion(getActivity(), now));
                    }
                }
            }

            @Override
            public void getWeatherFail(int errorCode) {
                if (isAdded()) {
                    // Only error code 0 shows the network-error text; any other code leaves the
                    // views as they were.
                    if (errorCode == 0) {
                        tv_suggestion.setText(R.string.weather_network_error);
                    }
                }
            }
        });
    }

    /**
     * Re-requests weather for the last location, doing nothing until a location result has set it.
     */
    public void getWeather() {
        if (!TextUtils.isEmpty(location)) {
            getWeather(location);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destruction the fragment is handed to the watcher returned by the application.
        MyApplication.getRefWatcher(getActivity()).watch(this);
    }
}
