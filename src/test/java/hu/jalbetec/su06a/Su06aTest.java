/*
 * Drives an Su06a unit through Su06aCollection as a user's program would. plugIn activates a fresh
 * serial and opens the port, each test exercises one group of commands or the sample stream, and
 * unplugAll deactivates the collection after every test. Recorder gathers delivered samples under
 * its own lock and polls for more, while assertRefused accepts only an IllegalArgumentException.
 * Thread counting and reflection reach the receiver thread and the private sendMessage.
 */
package hu.jalbetec.su06a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The device jobs, reached as a user's program reaches them, with the stand-in unit behind them. */
public class Su06aTest {
    /**
     * Raised before each activate, so every plugged unit gets a new serial (TEST1, TEST2 and so
     * on), which portOpensAndCloses reads back in the port name.
     */
    private static int serial;

    /** Does the framework's part for a new unit, and opens its port. */
    private static Su06a plugIn() {
        Su06aCollection collection = Su06aCollection.get();
        // The device list is read before and after activate, and the difference must be exactly
        // one new unit, whatever units are already present.
        Vector before = collection.getDevices();
        collection.activate("TEST" + ++serial);
        Vector added = collection.getDevices();
        added.removeAll(before);
        assertEquals(1, added.size());
        Su06a su = (Su06a) added.get(0);
        assertTrue(su.openPort());
        return su;
    }

    @After
    public void unplugAll() {
        // Runs after every test with false, so units a test plugged in are deactivated before the
        // next test.
        Su06aCollection.get().deactivate(false);
    }

    /** Collects the samples and overruns a listener gets. */
    private static class Recorder implements ISu06aSampleListener {
        final List<Su06aSample> samples = new ArrayList<Su06aSample>();
        /**
         * Volatile because the test thread polls it without the recorder's lock, and bufferOverrun
         * takes no lock either.
         */
        volatile int overruns;

        public synchronized void su06aSample(Su06aSample sample) {
            samples.add(sample);
        }

        public void bufferOverrun() {
            overruns++;
        }

        synchronized int size() {
            return samples.size();
        }

        /**
         * Waits for n samples beyond the current count by polling every 10 ms up to 500 times
         * (about 5 s), fails if they never come, and returns the new total.
         */
        int awaitMore(int n) throws InterruptedException {
            int target = size() + n;
            for (int i = 0; i < 500 && size() < target; i++) {
                Thread.sleep(10);
            }
            assertTrue("samples arrived", size() >= target);
            return size();
        }

        /**
         * Passes only if no sample arrives within 150 ms.
         */
        void assertNoMore() throws InterruptedException {
            int n = size();
            Thread.sleep(150);
            assertEquals(n, size());
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    /** The unit, or Su06a before sending, refuses the value with an IllegalArgumentException. */
    private static void assertRefused(Call call) throws Exception {
        try {
            call.run();
            fail("accepted");
        }
        catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void openApiChecksNativeVersion() {
        Su06aCollection collection = Su06aCollection.get();
        assertSame(collection, Su06aCollection.get());
        // The native library's version must begin with the first five characters of the API
        // version.
        assertTrue(collection.getNativeImplementationVersion().startsWith(collection.getAPIVersion().substring(0, 5)));
    }

    @Test
    public void unitArrivesAndLeaves() throws Exception {
        Su06a su = plugIn();
        assertTrue(Su06aCollection.get().getDevices().contains(su));
        assertTrue(su.isConnected());
        Recorder r = new Recorder();
        su.addListener(r);
        su.startMeasurement();
        r.awaitMore(1);

        // deactivate(true) must disconnect the unit, empty the device list and stop samples
        // reaching the listener.
        Su06aCollection.get().deactivate(true);
        assertFalse(su.isConnected());
        assertTrue(Su06aCollection.get().getDevices().isEmpty());
        r.assertNoMore();
    }

    @Test
    public void portOpensAndCloses() throws Exception {
        Su06a su = plugIn();
        assertEquals("SU06A:TEST" + serial, Su06a.getSU06APortName());
        su.closePort();
        assertNull(Su06a.getSU06APortName());
        try {
            // Any command sent on a closed port must throw IOException.
            su.getSampleTime();
            fail("command to a closed port");
        }
        catch (IOException expected) {
        }
    }

    @Test
    public void versions() throws Exception {
        Su06a su = plugIn();
        assertEquals(1, su.getHwVersion());
        assertEquals(2, su.getIfVersion());
        assertEquals(3, su.getSwVersion());
    }

    @Test
    public void sampleTime() throws Exception {
        Su06a su = plugIn();
        su.setSampleTime(250);
        assertEquals(250, su.getSampleTime());
        assertRefused(() -> su.setSampleTime(5000));
    }

    @Test
    public void analogFullScalePerGroup() throws Exception {
        Su06a su = plugIn();
        su.setAnalogFullScale(2, 150);
        assertEquals(150, su.getAnalogFullScale(2));
        // Full scale is kept per group, so setting group 2 leaves group 1 at 15; group 4 is
        // refused, and 20 is refused while 15 and 150 are accepted.
        assertEquals(15, su.getAnalogFullScale(1));
        assertRefused(() -> su.setAnalogFullScale(4, 15));
        assertRefused(() -> su.setAnalogFullScale(1, 20));
        assertRefused(() -> su.getAnalogFullScale(4));
    }

    @Test
    public void filter() throws Exception {
        Su06a su = plugIn();
        su.setFilterConfiguration(5);
        assertEquals(5, su.getFilterConfiguration());
        su.setFilterConfiguration(2);
        assertEquals(2, su.getFilterConfiguration());
        // Both 5 and 2 are accepted but 3 is refused.
        assertRefused(() -> su.setFilterConfiguration(3));
    }

    @Test
    public void comparisonLevel() throws Exception {
        Su06a su = plugIn();
        su.setComparisonLevel('B');
        assertEquals('B', su.getComparisonLevel());
        assertRefused(() -> su.setComparisonLevel('C'));
    }

    @Test
    public void sensorTypes() throws Exception {
        Su06a su = plugIn();
        // Channel 1 is a voltage input and channel 5 a current input; 13 lies past the twelve
        // channels.
        assertFalse(su.isCurrentInput(1));
        assertTrue(su.isCurrentInput(5));
        assertRefused(() -> su.isCurrentInput(13));
    }

    @Test
    public void analogOutputs() throws Exception {
        Su06a su = plugIn();
        // Outputs 1 and 2 take 0 to 4095, and writing output 2 leaves output 1 at 0.
        su.setAnalogOutput(2, 4095);
        assertEquals(4095, su.getAnalogOutput(2));
        assertEquals(0, su.getAnalogOutput(1));
        assertRefused(() -> su.setAnalogOutput(3, 0));
        assertRefused(() -> su.setAnalogOutput(1, 4096));
        assertRefused(() -> su.getAnalogOutput(3));
    }

    @Test
    public void relayOutput() throws Exception {
        Su06a su = plugIn();
        su.setRelayOutput('B');
        assertEquals('B', su.getRelayOutput());
        assertRefused(() -> su.setRelayOutput('C'));
    }

    @Test
    public void measurementReachesListeners() throws Exception {
        Su06a su = plugIn();
        Recorder r = new Recorder();
        Recorder removed = new Recorder();
        su.addListener(r);
        // Adding r twice must not double delivery, because a repeated sample would break the count
        // + 1 check below.
        su.addListener(r);
        su.addListener(removed);
        su.removeListener(removed);
        su.startMeasurement();
        r.awaitMore(5);
        su.clearListeners();
        // n marks the index where samples resume after the gap with no listeners.
        int n = r.size();
        r.assertNoMore();
        su.addListener(r);
        r.awaitMore(2);
        su.stopMeasurement();
        r.assertNoMore();

        assertEquals(0, removed.size());
        for (int i = 0; i < r.size(); i++) {
            Su06aSample s = r.samples.get(i);
            assertEquals(Su06aSample.SINFO_VALID, s.getSampleInformation());
            // Samples lost while no listener was registered break the sequence at index n, so that
            // pair is skipped.
            if (i > 0 && i != n) {
                assertEquals(r.samples.get(i - 1).getCount() + 1, s.getCount());
            }
        }

        // A listener that restarts the measurement leaves one receiver thread, not the old one too.
        su.clearListeners();
        su.addListener(new ISu06aSampleListener() {
            public void su06aSample(Su06aSample sample) {
                // Removing itself first makes the restart happen once; it stops and starts
                // measurement from inside a delivery callback.
                su.removeListener(this);
                try {
                    su.stopMeasurement();
                    su.startMeasurement();
                }
                catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            public void bufferOverrun() {
            }
        });
        su.startMeasurement();
        Thread.sleep(500);
        int receivers = 0;
        // Counted before stopMeasurement, and exactly one thread whose class is named
        // SampleReceiver may be alive.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getSimpleName().equals("SampleReceiver")) {
                receivers++;
            }
        }
        su.stopMeasurement();
        assertEquals(1, receivers);
    }

    @Test
    public void slowListenerGetsBufferOverrun() throws Exception {
        Su06a su = plugIn();
        // A 1 ms sample time, combined with a first delivery that sleeps 600 ms inside the
        // synchronized callback, stalls delivery long enough to overrun the buffer.
        su.setSampleTime(1);
        Recorder r = new Recorder() {
            public synchronized void su06aSample(Su06aSample sample) {
                super.su06aSample(sample);
                if (samples.size() == 1) {
                    try {
                        Thread.sleep(600);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        };
        su.addListener(r);
        su.startMeasurement();
        // Polls up to 300 times at 10 ms intervals for an overrun.
        for (int i = 0; i < 300 && r.overruns == 0; i++) {
            Thread.sleep(10);
        }
        su.stopMeasurement();
        assertTrue(r.overruns > 0);
    }

    @Test
    public void measurementGoesOnAfterResynchronisation() throws Exception {
        Su06a su = plugIn();
        Recorder r = new Recorder();
        su.addListener(r);
        su.startMeasurement();
        r.awaitMore(2);
        su.synchronize();
        // awaitMore returns the total, so this reads the count of the newest of 20 samples taken
        // after synchronize.
        int highest = r.samples.get(r.awaitMore(20) - 1).getCount();

        // A command answered ERROR 000 resynchronises by itself, and the unit counts anew.
        Method send = Su06a.class.getDeclaredMethod("sendMessage", String.class);
        send.setAccessible(true);
        assertEquals("ERROR 000", send.invoke(su, "NOT A COMMAND"));
        int n = r.awaitMore(1);
        su.stopMeasurement();
        assertTrue(r.samples.get(n - 1).getCount() < highest);
    }
}
