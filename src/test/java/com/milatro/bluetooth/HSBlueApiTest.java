/*
 * Calls HSBlueApi directly on the application context, with its files under wltlib on mounted
 * storage. init runs before and unInit after each test. The first test covers connecting by
 * pairing name, the SAM query and the return codes of Authenticate before and after a card is
 * laid, then sleep, waking and release, checked through GetBlueState. The second starts CPUThread
 * and checks that it notices the reader going silent and reconnects once it answers again.
 */
package com.milatro.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.phone.Phone;
import stubs.reader.CardReader;

/** Job 7: the reader calls that the app does not make itself. */
@RunWith(RobolectricTestRunner.class)
public class HSBlueApiTest {
    private HSBlueApi api;

    @Before
    public void reader() throws Exception {
        Phone.mount();
        api = new HSBlueApi(RuntimeEnvironment.getApplication(), Phone.sdcard() + "/wltlib");
        api.init();
    }

    @After
    public void release() {
        api.unInit();
    }

    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about 10 seconds. Returns the final check.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        return condition.getAsBoolean();
    }

    @Test
    public void connectsByPairingNameThenServesSamAuthenticateSleepAndRelease() throws Exception {
        // With no reader paired, connect returns -1.
        assertEquals("nothing paired", -1, api.connect());
        Phone.pair();
        assertEquals(0, api.connect());
        assertEquals(0, api.GetBlueState());
        assertEquals("05.01-20260801-0012345678-0000004321", api.Get_SAM(500));

        // Authenticate returns 0 with no card and 1 once a card is laid.
        assertEquals("no card", 0, api.Authenticate(500));
        CardReader.lay(new File("stubs/example/resident.card"));
        assertEquals(1, api.Authenticate(500));

        api.sleep();
        assertEquals(2, api.GetBlueState());
        // While asleep, state is 2 and Authenticate returns -1. weak brings state back to 0 and
        // card reads back to 1.
        assertEquals(-1, api.Authenticate(500));
        api.weak();
        assertEquals(0, api.GetBlueState());
        assertEquals(1, api.Authenticate(500));

        assertEquals(0, api.unInit());
        // After unInit, state is 1 and the reader sees its connection closed.
        assertEquals("released", 1, api.GetBlueState());
        assertTrue(waitFor(() -> CardReader.connections() == 0));
    }

    @Test
    public void cpuThreadReconnectsOnceTheReaderAnswersAgain() throws Exception {
        Phone.pair();
        assertEquals(0, api.connect(CardReader.ADDRESS));
        api.Get_SAM(500);
        // CPUThread is an inner class, so it is created through the api instance.
        api.new CPUThread().start();
        CardReader.power(false);
        // With the reader powered off, the thread sets state 3. Power back on should restore state
        // 0 and exactly one connection, with the SAM answering again.
        assertTrue(waitFor(() -> api.GetBlueState() == 3));
        CardReader.power(true);
        assertTrue(waitFor(() -> api.GetBlueState() == 0));
        assertTrue(waitFor(() -> CardReader.connections() == 1));
        assertEquals("05.01-20260801-0012345678-0000004321", api.Get_SAM(500));
    }
}
