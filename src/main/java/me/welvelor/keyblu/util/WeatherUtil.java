/*
 * Maps a weather reading to an icon and to a suggestion string for display. getWeatherDrawable
 * parses the numeric condition code and picks a mipmap drawable. getSuggestion parses code,
 * temperature and humidity from a WeatherBeanResultsNow and returns the first matching suggestion
 * resource from an ordered chain of range tests. Neither method keeps state.
 */
package me.welvelor.keyblu.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import me.welvelor.hekrsdk.bean.WeatherBeanResultsNow;
import me.welvelor.keyblu.R;

public class WeatherUtil {
    /**
     * Key the weather requests are sent with.
     */
    public static final String HEKR_WEATHER = "HekrNetwork1607";

    public static Drawable getWeatherDrawable(Context context,String code){
        // The sunny icon is the fallback, so any code without a case, handled by the empty
        // default, still gets a drawable.
        int id=R.mipmap.weather_sunny;
        // Integer.valueOf throws NumberFormatException for null or non-numeric text, and nothing
        // here catches it, so the exception reaches the caller.
        switch (Integer.valueOf(code)){
            case 0:
            case 2:
                id=R.mipmap.weather_sunny;
                break;
            case 1:
            case 3:
                id=R.mipmap.weather_clear;
                break;

            case 16:
            case 15:
            case 17:
            case 18:
            case 14:
                id=R.mipmap.weather_showers;
                break;
            case 9:
                id =R.mipmap.weather_cloudy;
                break;

            case 6:
            case 8:
                id =R.mipmap.weather_clear_overcast;
                break;

            case 4:
            case 5:
            case 7:
                id =R.mipmap.weather_overcast;
                break;
            case 10:
            case 13:
                id =R.mipmap.weather_light_rain;
                break;
            case 11:
                id =R.mipmap.weather_thunderstorms;
                break;
            case 12:
                id =R.mipmap.weather_thundersnow;
                break;
            case 19:
            case 20:
                id =R.mipmap.weather_snow_showers;
                break;
            case 21:
            case 22:
                id =R.mipmap.weather_snow;
                break;
            case 26:
            case 27:
            case 28:
            case 29:
                id =R.mipmap.weather_storm;
                break;
            case 23:
            case 24:
            case 25:
            case 37:
                id =R.mipmap.weather_heavy_snow;
                break;

            case 99:
                id =R.mipmap.weather_n_a;
                break;

            case 30:
            case 31:
                id =R.mipmap.weather_fog;
                break;

            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                id =R.mipmap.weather_wind;
                break;

            case 38:
                id =R.mipmap.weather_sunny;
                break;

            default:
        }



        return  ContextCompat.getDrawable(context, id);
    }

    public static String getSuggestion(Context context,WeatherBeanResultsNow results_now){
        String s="";
        try{

            // Any parse failure, or a null results_now, jumps to the catch block and returns the
            // empty string.
            int weather = Integer.valueOf(results_now.getCode());
            int Temperature = Integer.valueOf(results_now.getTemperature());
            int Humidity = Integer.valueOf(results_now.getHumidity());

            // The code tests run before any temperature or humidity test, so codes 30, 28, 29 and
            // 20 to 25 always get their own suggestion whatever the temperature.
            if (weather==30){
                s = context.getString(R.string.weather_1);
            }else if (weather==28||weather==29){
                s=context.getString(R.string.weather_2);
            }else if ((weather==20||weather==21||weather==22||weather==23||weather==24||weather==25)&&(Temperature>=-5&&Temperature<=9)){
                s=context.getString(R.string.weather_3);
            }else if ((weather==20||weather==21||weather==22||weather==23||weather==24||weather==25)&&Temperature<=-5){
                s=context.getString(R.string.weather_4);
            }else if ((weather==20||weather==21||weather==22||weather==23||weather==24||weather==25)){
                s=context.getString(R.string.weather_5);
            }else if (Temperature>=25&&Temperature<=33&&Humidity<=35){
                s=context.getString(R.string.weather_6);
            }else if (Temperature>=33&&Humidity<=35){
                s=context.getString(R.string.weather_7);
            }else if (Temperature>=33&&Humidity>=75){
                s=context.getString(R.string.weather_8);
            }else if (Temperature>=25&&Temperature<=33&&Humidity>=75){
                s=context.getString(R.string.weather_9);
            }else if (Temperature>=-5&&Temperature<=9){
                s=context.getString(R.string.weather_10);
            }else if (Temperature<=-5){
                s=context.getString(R.string.weather_11);
            }else if (Temperature>=25&&Temperature<=33){
                s=context.getString(R.string.weather_12);
            }else if (Temperature>=33){
                s=context.getString(R.string.weather_13);
            }else if (Humidity<=35){
                // Only temperatures from 10 to 24 reach the humidity tests. For example, 20
                // degrees with humidity 30 gives weather_14, and 20 degrees with humidity 50
                // matches nothing and leaves s empty.
                s=context.getString(R.string.weather_14);
            }else if (Humidity>=75){
                s=context.getString(R.string.weather_15);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The result is the empty string when no branch matched or parsing failed.
        return s;
    }
}
