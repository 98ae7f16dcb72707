/*
 * Tests RNEventManager's static sendEvent. When a module exists, created by a JsSide, each event
 * goes straight to JS as {appState, data}. When none exists, only the last event is kept, and
 * loadPendingEvents emits it once. newProcess clears the singleton and the pending event before
 * each test.
 */
package vn.renvovio.withlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.renvovio.withlove.event.RNEventManager;

/** Events reach JS as {appState, data}, or wait for loadPendingEvents. */
@RunWith(RobolectricTestRunner.class)
public class RNEventManagerTest {

    @Before
    public void setUp() throws Exception {
        JsSide.newProcess();
    }

    @Test
    public void sendEventEmitsAppStateAndData() {
        JsSide js = new JsSide(RuntimeEnvironment.getApplication());

        RNEventManager.sendEvent("onSomething", "active", JavaOnlyMap.of("key", "value"));

        assertEquals(1, js.events.size());
        assertEquals("onSomething", js.events.get(0)[0]);
        ReadableMap payload = (ReadableMap) js.events.get(0)[1];
        assertEquals("active", payload.getString("appState"));
        assertEquals("value", payload.getMap("data").getString("key"));
    }

    @Test
    public void withoutModuleOnlyTheLastEventWaitsAndIsEmittedOnce() {
        RNEventManager.sendEvent("first", "background", JavaOnlyMap.of());
        // With no module present, this event overwrites "first".
        RNEventManager.sendEvent("second", "background", JavaOnlyMap.of());
        JsSide js = new JsSide(RuntimeEnvironment.getApplication());
        assertTrue(js.events.isEmpty());

        RNEventManager manager = js.module(RNEventManager.class);
        manager.loadPendingEvents();
        // The second call emits nothing, which shows the pending event is cleared once it has been
        // sent.
        manager.loadPendingEvents();

        assertEquals(1, js.events.size());
        assertEquals("second", js.events.get(0)[0]);
    }
}
