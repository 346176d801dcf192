package hu.jalbetec.su06a;

/**
 * Raw packet layout, with little-endian 16-bit values: bytes 0-1 are the count, 2-3 the digital
 * inputs, then one pair per analog channel from byte 4, then a status byte and a checksum byte.
 * Twelve channels make a 30-byte packet.
 */
public class Su06aSample {
    public static final int SINFO_VALID                       = 0;
    public static final int SINFO_INVALID_CHECKSUM            = 128;
    public static final int SINFO_CH01_CH04_TRANSMISSION_FAILURE = 1;
    public static final int SINFO_CH05_CH08_TRANSMISSION_FAILURE = 2;
    public static final int SINFO_CH09_CH12_TRANSMISSION_FAILURE = 4;

    private int count;
    private int digitalInputs;
    /**
     * Channels missing from a shorter packet stay 0.
     */
    private int[] analogInputs = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int sampleInformation = SINFO_VALID;
    private long timestamp = 0;

    /**
     * Masks off sign extension, so byte 0xF0 gives 240, not -16.
     */
    private int byte2int(byte b) {
        return b & 0xFF;
    }

    Su06aSample(long timestamp, byte[] samples) {
        this.timestamp = timestamp;

        count = byte2int(samples[0]) + (byte2int(samples[1]) << 8);
        digitalInputs = byte2int(samples[2]) + (byte2int(samples[3]) << 8);

        int j = 0;
        // i points at the high byte of each pair, so bytes 0x34 then 0x12 give 0x1234.
        for (int i = 5; i < samples.length - 1 && j < analogInputs.length; i += 2, j++) {
            analogInputs[j] = (byte2int(samples[i]) << 8) + (byte2int(samples[i - 1]));
        }

        int status = byte2int(samples[samples.length - 2]);
        int checksum = byte2int(samples[samples.length - 1]);

        if (checksum == calcChecksum(samples)) {
            // Only the three transmission-failure bits are kept, so the result is 0 to 7 and never
            // equals SINFO_INVALID_CHECKSUM.
            sampleInformation = status & 0x07;
        }
        else {
            sampleInformation = SINFO_INVALID_CHECKSUM;
        }
    }

    /**
     * The sum of every byte except the checksum itself, status included, modulo 256. For example,
     * 0x80 + 0x90 gives 0x10.
     */
    private int calcChecksum(byte[] data) {
        int result = 0;
        for (int i = data.length - 2; i >= 0; i--) {
            result += byte2int(data[i]);
        }
        return result & 0xFF;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the state of a digital channel
     *
     * @param d_channel channel number, valid range is 1 to 16 inclusive
     * @return true if the state of the digital channel is active otherwise false
     *
     * @see #getAnalogInput(int)
     * @see #getSampleInformation()
     */
    public boolean getDigitalInput(int d_channel) {
    	assert(d_channel>=1 && d_channel<=16) : d_channel;
        // Channel 1 is bit 0, so channel 3 tests mask 4.
        return (digitalInputs & 1 << (d_channel - 1)) > 0;
    }

    /**
     * Returns the value of an analog channel A0 to A11
     *
     * @param a_channel channel number, valid range is 1 to 12 inclusive
     * @return the value of an analog channel A0 to A11
     *
     * @see #getDigitalInput(int)
     * @see #getSampleInformation()
     */
    public int getAnalogInput(int a_channel) {
    	assert(a_channel>=1 && a_channel<=analogInputs.length) : a_channel;
        return analogInputs[a_channel - 1];
    }

    /**
     * Returns a sample information integer, which contains the
     * validity of the sample.
     *
     * <ul>
     * <li>SINFO_VALID is the valid sample state.</li>
     * <li>SINFO_INVALID_CHECKSUM refers to invalid checksum.</li>
     * <li>SINFO_CH01_CH04_TRANSMISSION_FAILURE refers to transmission failure
     * of channel 1-4 internally in the device</li>
     * <li>SINFO_CH05_CH08_TRANSMISSION_FAILURE refers to transmission failure
     * of channel 5-8 internally in the device</li>
     * <li>SINFO_CH09_CH12_TRANSMISSION_FAILURE refers to transmission failure
     * of channel 9-12 internally in the device</li>
     * </ul>
     */
    public int getSampleInformation() {
        return sampleInformation;
    }

    public String toString() {
        String result = Integer.toHexString(getCount()) + " Digital Inputs: " + Integer.toHexString(digitalInputs) + " ";
        for (int i = 1; i < analogInputs.length + 1; i++) {
            result += "AI" + i + "=" + getAnalogInput(i) + " ";
        }

        if (sampleInformation == SINFO_VALID) {
            result += "ok";
        }
        else if (sampleInformation == SINFO_INVALID_CHECKSUM) {
            result += "invalid checksum";
        }
        else {
            result += "Internal transmission failure:";
            if ((sampleInformation & SINFO_CH01_CH04_TRANSMISSION_FAILURE) > 0) {
                result += " CH1-CH4";
            }
            if ((sampleInformation & SINFO_CH05_CH08_TRANSMISSION_FAILURE) > 0) {
                result += " CH5-CH8";
            }
            if ((sampleInformation & SINFO_CH09_CH12_TRANSMISSION_FAILURE) > 0) {
                result += " CH9-CH12";
            }
        }

        result += " (@" + Integer.toHexString(hashCode()) + ")";
        return result;
    }
}
