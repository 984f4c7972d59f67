/*
 * Checks that a Property saved with an application context can be loaded by a fresh instance, that
 * its file on disk does not hold the value as plain text, that each Configuration zone keeps its
 * own values, and that deleting the file leaves nothing to read.
 */
package com.galvivo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galvivo.Configuration;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PropertyTest {

    @Test
    public void valuesSurviveWriteAndReloadEncryptedAndFollowTheZone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Property written = new Property(app, "PropertyTest");
        written.setValue("auth.did", "did-secret-1");
        assertTrue(written.writeProperties());

        File file = new File(app.getFilesDir(), "sandbox_PropertyTest");
        // Reads the raw file bytes, so the test fails if the value is stored as plain text.
        assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("did-secret-1"));
        Property read = new Property("PropertyTest");
        assertTrue(read.loadProperties());
        assertEquals("did-secret-1", read.getValue("auth.did"));

        Configuration.setZone(Configuration.ZoneType.REAL);
        // The same instance answers null after the zone switch, so a value written under SANDBOX
        // is not seen under REAL.
        assertNull(read.getValue("auth.did"));
        read.setValue("auth.did", "did-real");
        read.writeProperties();
        Configuration.setZone(Configuration.ZoneType.SANDBOX);
        assertEquals("did-secret-1", read.getValue("auth.did"));
        Configuration.setZone(Configuration.ZoneType.REAL);
        assertEquals("did-real", read.getValue("auth.did"));

        assertTrue(read.deletePropertyFile());
        assertNull(new Property("PropertyTest").getValue("auth.did"));
    }
}
