/*
 * Lists the controller connection states, each with a fixed integer code, and maps codes back to
 * states through a table filled once when the class loads.
 */
package in.tesseract.hbbasic;

import java.util.HashMap;
import java.util.Map;

public enum CONTROLLERSTATE {
    UNKNOWN(-4), BLE_INACTIVE(-3), SCAN_ERROR(-2), DEVICE_NOT_FOUND(-1), FOUND_CONTROLLER(0), CONNECTING(1), RECONNECTING(2), TROUBLESHOOT(3), CONNECTED(4), SUBSCRIBED(5), UNSUBSCRIBED(6), PAIR_REQUEST(7);

    private int numVal;

    CONTROLLERSTATE(int val) {
        numVal = val;
    }

    public int getNumVal() {
        return numVal;
    }

    private static Map<Integer, CONTROLLERSTATE> map = new HashMap<Integer, CONTROLLERSTATE>();

    static {
        for (CONTROLLERSTATE state : CONTROLLERSTATE.values()) {
            map.put(state.numVal, state);
        }
    }

    /**
     * Returns null for a code that no state carries, such as 8 or -5.
     */
    public static CONTROLLERSTATE getEnum(final int numVal) {
        return map.get(numVal);
    }
}
