/*
 * Boots the game with ten launch properties, each "v-" plus its name except sid, opid and hurl,
 * and checks what the game reads from them. The tests run in name order: a_ uses the parameters as
 * given, while b_ overwrites entries of Authorize's cached params array, which stays changed for
 * the rest of this JVM.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import au.Authorize;

/** Launch parameters from the application properties; sid "-1" means no payment prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchParamsTest {
    /**
     * Position i is the parameter getParam(i) returns, so with ten names getParam(10) is already
     * out of range.
     */
    static final String[] NAMES = {"sid", "auth-mode", "auth-value", "opid", "surl", "sn-value", "hurl", "uid", "tel", "member"};
    /**
     * LinkedHashMap keeps the insertion order, so the later puts for sid, opid and hurl replace
     * values in place.
     */
    static final Map<String, String> PROPS = new LinkedHashMap<>();

    @BeforeClass
    public static void boot() throws Exception {
        for (String n : NAMES) {
            PROPS.put(n, "v-" + n);
        }
        PROPS.put("sid", "-1");
        PROPS.put("opid", "FET");
        PROPS.put("hurl", "http://localhost/more-games");
        MenuJobsTest.toMainMenu(PROPS);
    }

    @Test
    public void a_moreGamesOpensHurl() throws Exception {
        MenuScreen main = MenuJobsTest.awaitMenu(1);
        // Row 2 of the main menu asks the platform to open hurl; the menu stays the current
        // screen.
        MenuJobsTest.choose(2);
        await(() -> lastPlatformRequest != null, 5000);
        assertEquals("http://localhost/more-games", lastPlatformRequest);
        assertSame(main, BaseCanvas.game);
    }

    /** getParam, getAuthState, checkAuth and buildTrailUrl; later cases change the cached params. */
    @Test
    public void b_authorizeRules() throws Exception {
        for (int i = 0; i < NAMES.length; ++i) {
            assertEquals(NAMES[i], PROPS.get(NAMES[i]), Authorize.getParam(i));
        }
        assertNull(Authorize.getParam(10));
        assertNull(Authorize.getParam(-1));
        assertEquals(1, Authorize.getAuthState());
        assertEquals(5, Authorize.checkAuth());
        assertFalse(MainGame.authorized);
        // The array is changed in place, and getAuthState reads it on each call, so setting sid to
        // "0" and then "7" gives states 2 and 3 without a reboot.
        String[] params = (String[]) get(Authorize.class, "params");
        params[0] = "0";
        assertEquals(2, Authorize.getAuthState());
        params[0] = "7";
        assertEquals(3, Authorize.getAuthState());
        assertEquals(1, Authorize.checkAuth());
        assertFalse(ResourceLoader.isTampered());
        int[] bids = {10, 11, 12, 13};
        // Each pair is an opid and the bid expected from bids {10, 11, 12, 13}: FET takes index 3
        // (13), CHT index 1 (11), TCC and VIBO index 2 (12), and an unknown opid falls back to
        // index 0 (10).
        String[][] opids = {{"FET", "13"}, {"CHT", "11"}, {"TCC", "12"}, {"VIBO", "12"}, {"XYZ", "10"}};
        for (String[] c : opids) {
            params[3] = c[0];
            assertEquals(c[0], "http://idc1.portal.example/trail/?bid=" + c[1], Authorize.buildTrailUrl(0, bids));
        }
    }
}
