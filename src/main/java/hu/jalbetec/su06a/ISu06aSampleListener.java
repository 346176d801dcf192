package hu.jalbetec.su06a;

/**
 * Sample callbacks run on the receiver thread while the listener list is locked.
 */
public interface ISu06aSampleListener {
    /**
     * This event handler method is called when a sample has been
     * received from the SU06A.
     */
    void su06aSample(Su06aSample sample);

    /**
     * This event handler method is called whenever a buffer overrun
     * occurs. The listener should clear its sample buffer when receiving
     * this event. Samples received thereafter will be correct.
     */
    void bufferOverrun();
}
