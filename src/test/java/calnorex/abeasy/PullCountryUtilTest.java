/*
 * Loads the country list through PullCountryUtil and checks its three levels by position: first
 * country, its first state, that state's first city, and a last country with an empty state list.
 */
package calnorex.abeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calnorex.abeasy.model.Country;
import calnorex.abeasy.model.State;
import calnorex.abeasy.utils.PullCountryUtil;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullCountryUtilTest {

    @Test
    public void loclistGivesCountriesStatesAndCities() {
        List<Country> countries = PullCountryUtil.listCountries(RuntimeEnvironment.getApplication());
        // The checks rely on the order in which listCountries returns countries, states and
        // cities.
        Country china = countries.get(0);
        assertEquals("中国", china.getName());
        State beijing = china.getStateList().get(0);
        assertEquals("北京", beijing.getName());
        assertEquals("东城", beijing.getCityList().get(0).getName());
        // A country without states has an empty, not a null, state list.
        Country last = countries.get(countries.size() - 1);
        assertTrue(last.getStateList().isEmpty());
    }
}
