/*
 * Checks that game events sent through UluPlatform.onEvent are tracked in AppsFlyer at once and
 * logged at the test server later. Each test clears the shared AppsFlyer list, fires events,
 * compares the tracked names in order, then waits for the server log, which logged() indexes by
 * eventName.
 */
package com.zenretor.sangoku.google;

import static org.junit.Assert.assertEquals;

import com.appsflyer.AppsFlyerLib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class EventsTest extends GameTestBase {

    @Test
    public void gameEventsReachTheServerLogWithTheRoleAndAppsFlyer() throws Exception {
        launch();
        List<String> tracked = AppsFlyerLib.getInstance().trackedEvents;
        tracked.clear();
        // updatePlayerData sets role 1001 without a tracked event of its own; createRole below
        // replaces it with 2002, which is why only enter_game carries 1001.
        platform.onEvent("updatePlayerData", new String[] {"1001", "Liu Bei", "1700000000", "1", "3", "12",
                "5000", "88", "7", "Shu", "2", "General"});
        platform.onEvent("enterServer", new String[] {"", "", "", "s9", "Chengdu"});
        platform.onEvent("createRole", new String[] {"", "2002", "Liu Bei", "s9", "Chengdu"});
        for (String event : new String[] {"loading_start", "loading_complete", "completeNewGuide", "first_recharge"}) {
            platform.onEvent(event, new String[0]);
        }

        List<String> names = Arrays.asList("enter_game", "create_character", "loading_start", "loading_complete",
                "tutorial_completion", "first_charge");
        // Compared without waiting, so the AppsFlyer calls have happened by the time onEvent
        // returns; the server log arrives later, hence waitFor.
        assertEquals(names, tracked);
        waitFor(() -> logged().keySet().containsAll(names));
        Map<String, JSONObject> logged = logged();
        for (String name : names) {
            JSONObject event = logged.get(name);
            assertEquals(name.equals("enter_game") ? "1001" : "2002", event.getString("roleId"));
            assertEquals("Liu Bei", event.getString("roleName"));
            assertEquals("s9", event.getString("serverId"));
            assertEquals("Chengdu", event.getString("serverName"));
        }
        assertEquals("2002", new JSONObject(logged.get("create_character").getString("eventValue")).getString("roleId"));
    }

    @Test
    public void levelsBelowFiftyAreSentOneByOneAndFromFiftyOnlyEvenOnes() {
        launch();
        List<String> tracked = AppsFlyerLib.getInstance().trackedEvents;
        tracked.clear();
        // Each pair is the first and second level value: 3 to 6 must give level_4, level_5 and
        // level_6, 51 to 52 gives level_52, and 52 to 53 gives nothing.
        String[][] changes = {{"3", "6"}, {"6", "7"}, {"9", "8"}, {"51", "52"}, {"52", "53"}, {"48", "51"}};
        for (String[] change : changes) {
            platform.onEvent("OnPlayerLevelChanged", new String[] {"", "", change[0], change[1]});
        }

        List<String> levels = Arrays.asList("level_4", "level_5", "level_6", "level_7", "level_8", "level_52");
        assertEquals(levels, tracked);
        waitFor(() -> logged().keySet().containsAll(levels));
    }

    private Map<String, JSONObject> logged() {
        Map<String, JSONObject> byName = new HashMap<>();
        for (JSONObject event : server.events()) {
            // A later event with the same name overwrites an earlier one, so the map keeps the
            // last.
            byName.put(event.optString("eventName"), event);
        }
        return byName;
    }
}
