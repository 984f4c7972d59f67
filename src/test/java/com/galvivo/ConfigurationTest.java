/*
 * Checks how Configuration exposes the sample app's settings XML: the getters return the XML
 * values, the setters change only memory, and getConfiguration parses the XML again into a map. It
 * also checks that UrlManager keeps a separate URL map for each zone, that getUrl follows the
 * current zone, and that gateway URLs are rewritten through a mirror table stored in Property.
 * Each test starts a host Activity before it touches Configuration or UrlManager.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.UrlManager.UrlKeys;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android framework, so the Activity and the context Configuration holds
 * run inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Test
    public void settingsAreReadFromTheXmlChangedInMemoryAndDumpedFromTheXml() throws Exception {
        HiveTestSupport.startActivity();
        assertEquals("com.galvivo.sample", Configuration.getAppId());
        assertEquals(Configuration.ZoneType.SANDBOX, Configuration.getZone());
        assertEquals("GLOBAL", Configuration.getServerId());
        assertEquals(5000, Configuration.getHttpConnectTimeout());
        assertEquals(Boolean.FALSE, Configuration.getPermissions().get(Configuration.HIVEPermissionType.SDWRITE));
        assertEquals("4.4.1", Configuration.getHiveSDKVersion());
        assertEquals("", Configuration.getReferenceSDKVersion());

        // This changes only the in-memory value, and the dump below still reads GLOBAL from the
        // XML.
        Configuration.setServerId("KR");
        assertEquals("KR", Configuration.getServerId());

        // the dump parses the XML again: in-memory changes are not in it, and do not get lost by it
        Map<String, Object> dump = Configuration.getConfiguration();
        assertEquals("GLOBAL", dump.get("serverId"));
        assertEquals("sandbox", dump.get("zone"));
        // Numbers come back in the map as Integer objects, so the boxed int 50 has to match by
        // equals.
        assertEquals(50, dump.get("maxGameLogSize"));
        // Only the presence of these keys is checked, because their values come straight from the
        // XML.
        assertTrue(dump.keySet().containsAll(java.util.Arrays.asList("appId", "useLog", "usePush", "gameLanguage",
                "permissions", "company", "channel", "market", "httpConnectTimeout", "httpReadTimeout", "trackers")));
        assertEquals("KR", Configuration.getServerId());
    }

    @Test
    public void loggingControlsReadBackAsSet() throws Exception {
        HiveTestSupport.startActivity();
        // Each setter is read straight back. setIsRemoteLogging also returns the new flag as a
        // Boolean, which the third check compares.
        Configuration.setUseLog(false);
        assertFalse(Configuration.getUseLog());
        Configuration.setLogUserId("player-7");
        assertEquals("player-7", Configuration.getLogUserId());
        assertEquals(Boolean.TRUE, Configuration.setIsRemoteLogging(true));
        assertTrue(Configuration.isRemoteLogging());
        Configuration.setIsRemoteDetailLogging(true);
        assertTrue(Configuration.isRemoteDetailLogging());
    }

    @Test
    public void aUrlSetInOneZoneChangesOnlyThatZone() throws Exception {
        HiveTestSupport.startActivity();
        UrlManager urls = UrlManager.getInstance();
        // The REAL URL is captured first, so the SANDBOX URL can be compared with it and the REAL
        // map checked after the edit.
        Configuration.setZone(Configuration.ZoneType.REAL);
        String real = urls.getUrl(UrlKeys.ACTIVEUSER);
        Configuration.setZone(Configuration.ZoneType.SANDBOX);
        assertNotEquals(real, urls.getUrl(UrlKeys.ACTIVEUSER));

        // The current zone is SANDBOX, so only that zone's map takes the new URL.
        urls.setUrl(UrlKeys.ACTIVEUSER, "http://127.0.0.1:1/au");
        assertEquals("http://127.0.0.1:1/au", urls.getUrl(UrlKeys.ACTIVEUSER));
        Map<String, String> realMap = new HashMap<>();
        // copyUrlMap fills the caller's map with the REAL zone's entries, keyed by each UrlKeys
        // value string. A size equal to the number of keys means every key has an entry, and the
        // REAL entry still holds its old value.
        assertTrue(urls.copyUrlMap(Configuration.ZoneType.REAL, realMap));
        assertEquals(real, realMap.get(UrlKeys.ACTIVEUSER.getValue()));
        assertEquals(UrlKeys.values().length, realMap.size());

        Property.getInstance().setValue("authv4.mirror_server_domain", "{\"127.0.0.1/au/gateway.php\":\"127.0.0.2:8/au/gateway.php\"}");
        assertEquals("http://127.0.0.2:8/au/gateway.php", urls.getMirrorUrl("http://127.0.0.1:1/au/gateway.php"));
    }
}
