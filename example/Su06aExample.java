import hu.jalbetec.su06a.ISu06aSampleListener;
import hu.jalbetec.su06a.Su06a;
import hu.jalbetec.su06a.Su06aCollection;
import hu.jalbetec.su06a.Su06aSample;

/**
 * Opens the first SU06A unit, prints its versions and sensor types, sets it up and measures for
 * a short while. The argument is the unit's serial number.
 */
public class Su06aExample {
    public static void main(String[] args) throws Exception {
        Su06aCollection collection = Su06aCollection.get();
        // The framework's part when a unit is plugged in.
        collection.activate(args.length > 0 ? args[0] : "SU06A0001");

        Su06a su = (Su06a) collection.getDevices().get(0);
        su.openPort();
        System.out.println("Port " + Su06a.getSU06APortName() + ": hardware " + su.getHwVersion()
                + ", interface " + su.getIfVersion() + ", software " + su.getSwVersion());
        for (int ch = 1; ch <= 12; ch++) {
            System.out.println("AI" + ch + ": " + (su.isCurrentInput(ch) ? "current" : "voltage"));
        }
        su.setSampleTime(100);
        su.setAnalogFullScale(1, 150);

        su.addListener(new ISu06aSampleListener() {
            public void su06aSample(Su06aSample sample) {
                System.out.println(sample);
            }

            public void bufferOverrun() {
                System.out.println("Buffer overrun");
            }
        });
        su.startMeasurement();
        Thread.sleep(1000);
        su.stopMeasurement();
        su.closePort();
        collection.deactivate(false);
    }
}
