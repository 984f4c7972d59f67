/*
 * Robolectric shadows that replace the native methods of the C++, Cocos and Unreal bridge classes.
 * Each shadow counts jniInitEngine calls and records every jniCallEngine message as a Sent. A test
 * reaches that state with Shadow.extract on the bridge instance.
 */
package com.galvivo.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's native side of each bridge class: counts jniInitEngine and keeps what callEngine sends. */
public final class EngineShadows {
    /** One message to the engine: targetObject and the JSON string. */
    public static class Sent {
        public final String target;
        public final String json;

        Sent(String target, String json) {
            this.target = target;
            this.json = json;
        }
    }

    public static class Engine {
        /**
         * Tests expect 1 after they have used a bridge.
         */
        public int inits;
        /**
         * A copy-on-write list, so answers added by background jobs do not disturb a test thread
         * that polls or iterates it.
         */
        public final List<Sent> sent = new CopyOnWriteArrayList<>();
    }

    @Implements(HivePluginCpp.class)
    public static class Cpp extends Engine {
        @Implementation protected void jniInitEngine() { inits++; }
        @Implementation protected void jniCallEngine(String target, String json) { sent.add(new Sent(target, json)); }
    }

    @Implements(HivePluginCocos.class)
    public static class Cocos extends Engine {
        @Implementation protected void jniInitEngine() { inits++; }
        @Implementation protected void jniCallEngine(String target, String json) { sent.add(new Sent(target, json)); }
    }

    @Implements(HivePluginUnreal.class)
    public static class Unreal extends Engine {
        @Implementation protected void jniInitEngine() { inits++; }
        @Implementation protected void jniCallEngine(String target, String json) { sent.add(new Sent(target, json)); }
    }

    private EngineShadows() {
    }
}
