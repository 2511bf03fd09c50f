/*
 * Builds a three-level tree of Country, State and City objects from the bundled loclist.xml using
 * an Android XML pull parser. A start tag creates the matching object and, for countries and
 * states, a fresh child list. The matching end tag hands the filled child list to its parent and
 * appends the parent to the list one level up. The current object and list at each level are
 * locals kept across loop turns, so City tags must sit inside State tags and State tags inside
 * CountryRegion tags.
 */
package calnorex.abeasy.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import calnorex.abeasy.model.City;
import calnorex.abeasy.model.Country;
import calnorex.abeasy.model.State;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析国家列表xml
 */
public class PullCountryUtil
{
    /**
     * Returns countries in document order. An error stops the loop and returns what was collected
     * so far, or null if setInput itself fails.
     */
    public static List<Country> listCountries(Context context)
    {
        List<Country> countryList = null;
        Country country = null;
        List<State> stateList = null;
        State state = null;
        List<City> cityList = null;
        City city = null;
        // 通过类加载器读取assets文件夹下的资源文件
        InputStream is = context.getClass().getClassLoader().getResourceAsStream("assets/loclist.xml");
        // 由android.util.Xml创建一个XmlPullParser实例
        XmlPullParser parser = Xml.newPullParser();
        try
        {
            // 设置输入流 并指明编码方式
            parser.setInput(is,"UTF-8");
            // 获得解析到的事件类别，这里有开始文档，结束文档，开始标签，结束标签，文本等等事件。
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        // getEventType reports START_DOCUMENT before any tag is read, so the
                        // result list exists before the first tag is handled.
                        countryList = new ArrayList<Country>();
                        break;
                    case XmlPullParser.START_TAG:
                        String startName = parser.getName();
                        if (TextUtils.equals("CountryRegion",startName))
                        {
                            country = new Country();
                            stateList = new ArrayList<State>();
                            // Attributes are read by position, not by name: the first becomes the
                            // code and the second the name, so attribute order in the XML matters.
                            country.setCode(parser.getAttributeValue(0));
                            country.setName(parser.getAttributeValue(1));
                        }
                        else if (TextUtils.equals("State",startName))
                        {
                            state = new State();
                            cityList = new ArrayList<City>();
                            // State and City may carry zero, one or two attributes; a missing one
                            // leaves that field at the model object's default.
                            if (parser.getAttributeCount() > 0)
                                state.setCode(parser.getAttributeValue(0));
                            if (parser.getAttributeCount() > 1)
                                state.setName(parser.getAttributeValue(1));
                        }
                        else if (TextUtils.equals("City",startName))
                        {
                            city = new City();
                            if (parser.getAttributeCount() > 0)
                                city.setCode(parser.getAttributeValue(0));
                            if (parser.getAttributeCount() > 1)
                                city.setName(parser.getAttributeValue(1));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endName = parser.getName();
                        if (TextUtils.equals("CountryRegion",endName))
                        {
                            // The state list is handed over only when it holds at least one state,
                            // so a country with no State children gets no list from here. Clearing
                            // stateList afterwards keeps a later State from landing in a list the
                            // country now owns.
                            if (stateList != null && stateList.size() > 0)
                            {
                                country.setStateList(stateList);
                                stateList = null;
                            }
                            if (country != null)
                            {
                                countryList.add(country);
                            }
                        }
                        else if (TextUtils.equals("State",endName))
                        {
                            // Cities get the same hand-over: the list is attached only when
                            // non-empty and then released, and the state is appended to the
                            // current country's list.
                            if (cityList != null && cityList.size() > 0)
                            {
                                state.setCityList(cityList);
                                cityList = null;
                            }
                            if (state != null)
                            {
                                stateList.add(state);
                            }
                        }
                        else if (TextUtils.equals("City",endName))
                        {
                            // Each finished city is appended to the list opened by the enclosing
                            // State start tag.
                            cityList.add(city);
                        }
                        break;
                    default:
                        break;
                }
                // 使用parser的next()方法，将自动进入下一个事件，返回值为下一个事件的常量值
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e)
        {
            // Errors are only printed. The loop has already stopped, so the method falls through
            // and returns the partly built list.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // The finally block closes the asset stream on both the normal and the error path.
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return countryList;
    }
}
