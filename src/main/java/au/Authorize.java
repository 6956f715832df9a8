/*
 * Reads ten launch parameters once into a shared static array and answers questions about them.
 * The values come from application properties when "sid" is present, otherwise from lines of a
 * key-decoded resource via NetUtil.readParamLines. getParam, checkAuth and buildTrailUrl each load
 * the array on first use. A failed load leaves it null, so the next call tries again. The results
 * are small integer codes and a URL whose bid is picked by the value in slot 3.
 */
package au;

import unnamed.BaseCanvas;
import unnamed.NetUtil;
import unnamed.ResourceLoader;

public class Authorize {
    /**
     * Stays null until a load succeeds and is set back to null when a load fails.
     */
    private static String[] params = null;

    public static final String getParam(int idx) {
        if (params == null && !loadParams()) {
            return null;
        }
        // An index outside 0 to 9 gives null instead of throwing; for example, index 10 returns
        // null.
        return (idx >= 0 && idx < params.length) ? params[idx] : null;
    }

    /**
     * Returns 0 when the first parameter is missing or cannot be loaded, 1 for "-1", 2 for "0" and
     * 3 for any other value.
     */
    public static final int getAuthState() {
        String sidVal = getParam(0);
        if (sidVal == null)
            return 0;

        if (sidVal.equals("-1")) {
            return 1;
        }
        if (sidVal.equals("0")) {
            return 2;
        }
        return 3;
    }

    private static boolean loadParams() {
        try {
            params = new String[10];
            // The presence of "sid" picks the source, and the slot order below is the order
            // getParam indexes and buildTrailUrl rely on.
            params[0] = BaseCanvas.midlet.getAppProperty("sid");

            if (params[0] != null) {
                params[1] = BaseCanvas.midlet.getAppProperty("auth-mode");
                params[2] = BaseCanvas.midlet.getAppProperty("auth-value");
                params[3] = BaseCanvas.midlet.getAppProperty("opid");
                params[4] = BaseCanvas.midlet.getAppProperty("surl");
                params[5] = BaseCanvas.midlet.getAppProperty("sn-value");
                params[6] = BaseCanvas.midlet.getAppProperty("hurl");
                params[7] = BaseCanvas.midlet.getAppProperty("uid");
                params[8] = BaseCanvas.midlet.getAppProperty("tel");
                params[9] = BaseCanvas.midlet.getAppProperty("member");
                return true;
            } else {
                // Fallback: read params from resource file
                try {
                    // The fallback replaces the array with a new one of the same length, 10,
                    // filled from the resource lines.
                    params = NetUtil.readParamLines(params.length);
                    return true;
                } catch (Exception ex) {
                }
            }
        } catch (Throwable ex) {
        }
        params = null;
        return false;
    }

    /**
     * Returns -1 when nothing loads and 5 when the first parameter is "-1"; otherwise it turns the
     * trial flag off and returns 1.
     */
    public static final int checkAuth() {
        if (params == null && !loadParams()) {
            return -1;
        }

        if (params[0].equals("-1")) {
            return 5;
        }

        ResourceLoader.setTrial(false);
        return 1;
    }

    /**
     * Slot 3 chooses the bid: "CHT" gives bids[1], "TCC" and "VIBO" give bids[2], and "FET" gives
     * bids[3]. Any other value, no parameters, or a chosen value of 0 falls back to bids[0].
     */
    public static final String buildTrailUrl(int serviceCode, int[] bids) {
        int cmd = 0;
        String cmdStr = "";

        if (params == null) {
            loadParams();
        }

        if (params != null) {
            if (params[3].equals("CHT")) {
                cmd = bids[1];
            } else if (params[3].equals("FET")) {
                cmd = bids[3];
            } else if (params[3].equals("TCC")) {
                cmd = bids[2];
            } else if (params[3].equals("VIBO")) {
                cmd = bids[2];
            }
        }

        // cmdStr is never changed from empty, so only cmd being 0 decides the fallback.
        if (cmd == 0 && cmdStr.equals("")) {
            cmd = bids[0];
        }

        return new StringBuffer().append("http://idc1.portal.example/trail/?bid=")
                .append(cmd).toString();
    }
}
