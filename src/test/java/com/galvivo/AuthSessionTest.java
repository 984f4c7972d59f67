/*
 * Checks how Auth v1 reports play sessions. A session saved in properties from an earlier run,
 * together with a stop time, is sent to the session_log endpoint during initialize, and
 * auth.session_data is then emptied. HiveActivity.onStop and onStart follow, to confirm that a
 * stop records the running session and stop time and that a quick restart sends no second log.
 */
package com.galvivo;

import static com.galvivo.AuthV1Support.auth;
import static com.galvivo.AuthV1Support.done;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galvivo.base.Property;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthSessionTest {

    @Test
    public void aSessionClosedByALongStopIsSentBySessionLog() throws Exception {
        Activity activity = AuthV1Support.start();
        auth.agreementVersion = 0;
        // Times are whole seconds since the epoch, matching the start and stop-time values stored
        // below.
        long now = System.currentTimeMillis() / 1000;
        // the app ran 40 s and was stopped a minute ago, in an earlier run
        Property property = Property.getInstance();
        property.loadProperties(activity);
        // The stored session started 100 s ago and lasted 40 s, so it ended exactly at the stop
        // time 60 s ago; e.g. now 1000 gives start 900, end 940 and stop 940.
        property.setValue("auth.session_last_session", new JSONObject().put("start", now - 100).put("length", 40).toString());
        property.setValue("auth.session_last_stop_time", String.valueOf(now - 60));
        // The values are written to storage so initialize finds them as saved state.
        property.writeProperties(activity);

        assertEquals(0, done(AuthV1Support.initialize()).result.errorCode);
        // An emptied session_data marks the log as sent; the sent did must equal the stored device
        // id.
        HiveTestSupport.waitFor(() -> "".equals(property.getValue("auth.session_data")));
        JSONObject sent = auth.last("session_log");
        assertEquals(property.getValue("auth.did"), sent.getString("did"));
        JSONArray sessions = sent.getJSONArray("sessions");
        assertEquals(1, sessions.length());
        assertEquals(now - 100, sessions.getJSONObject(0).getLong("start"));
        assertEquals(40, sessions.getJSONObject(0).getLong("length"));

        // the game's onStop closes the running session's length; a quick restart resumes it
        HiveActivity.onStop(activity);
        JSONObject running = new JSONObject(property.getValue("auth.session_last_session"));
        // After onStop, the saved session is the one begun in this run, so its start is not before
        // now.
        assertTrue(running.getLong("start") >= now);
        assertTrue(Long.parseLong(property.getValue("auth.session_last_stop_time")) >= now);
        HiveActivity.onStart(activity);
        // One session_log in total means the quick restart added none.
        assertEquals(1, count("session_log"));
    }

    private static int count(String api) {
        int n = 0;
        // auth.requests holds the recorded request bodies, each tagged with its api name.
        for (JSONObject r : auth.requests) if (api.equals(r.optString("api"))) n++;
        return n;
    }
}
