/*
 * Checks how Su06aSample decodes a raw packet. The packet helper builds bytes in the layout the
 * decoder reads. Each test passes one packet and a timestamp, then checks the count, digital bits,
 * analog channels, sample information flags and toString text.
 */
package hu.jalbetec.su06a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Su06aSampleTest {

    /** Builds a packet of count, digital inputs, the given analog values and status, with its checksum. */
    private static byte[] packet(int count, int digital, int[] analog, int status) {
        // The packet holds little-endian 16-bit words for the count, the digital inputs and each
        // analog value, then one status byte and one checksum byte, so twelve channels give 4 + 24
        // + 2 = 30 bytes.
        byte[] p = new byte[4 + 2 * analog.length + 2];
        int[] words = new int[analog.length + 2];
        words[0] = count;
        words[1] = digital;
        System.arraycopy(analog, 0, words, 2, analog.length);
        for (int i = 0; i < words.length; i++) {
            p[2 * i] = (byte) words[i];
            p[2 * i + 1] = (byte) (words[i] >> 8);
        }
        p[p.length - 2] = (byte) status;
        int sum = 0;
        // The checksum is the low byte of the sum of every byte before it, status included.
        for (int i = 0; i < p.length - 1; i++) {
            sum += p[i] & 0xFF;
        }
        p[p.length - 1] = (byte) sum;
        return p;
    }

    private static final int[] ANALOG = {0x1234, 0xF0F0, 2, 3, 4, 5, 6, 7, 8, 9, 0xABC, 0xFFF};

    @Test
    public void decodesValidPacket() {
        // Digital word 0x8005 sets bits 0, 2 and 15, so inputs 1, 3 and 16 read true and input 2
        // reads false.
        Su06aSample s = new Su06aSample(42L, packet(0x8102, 0x8005, ANALOG, 0));
        assertEquals(42L, s.getTimestamp());
        assertEquals(0x8102, s.getCount());
        assertTrue(s.getDigitalInput(1));
        assertFalse(s.getDigitalInput(2));
        assertTrue(s.getDigitalInput(3));
        assertTrue(s.getDigitalInput(16));
        for (int ch = 1; ch <= 12; ch++) {
            assertEquals("AI" + ch, ANALOG[ch - 1], s.getAnalogInput(ch));
        }
        assertEquals(Su06aSample.SINFO_VALID, s.getSampleInformation());
        // The count and digital word print as hex and the analog values as decimal: 0x1234 is
        // 4660, 0xF0F0 is 61680 and 0xFFF is 4095.
        assertTrue(s.toString(), s.toString().startsWith("8102 Digital Inputs: 8005 AI1=4660 AI2=61680 "));
        assertTrue(s.toString(), s.toString().contains("AI12=4095 ok"));
    }

    @Test
    public void wrongChecksumIsReported() {
        byte[] p = packet(1, 0, ANALOG, 0);
        p[p.length - 1]++;
        Su06aSample s = new Su06aSample(0L, p);
        assertEquals(Su06aSample.SINFO_INVALID_CHECKSUM, s.getSampleInformation());
        assertTrue(s.toString().contains("invalid checksum"));
    }

    @Test
    public void statusBitsGiveTransmissionFailures() {
        // With 0xF8 also set, the expected flags come only from the values 2 and 4.
        Su06aSample s = new Su06aSample(0L, packet(1, 0, ANALOG, 0xF8 | 2 | 4));
        assertEquals(Su06aSample.SINFO_CH05_CH08_TRANSMISSION_FAILURE
                | Su06aSample.SINFO_CH09_CH12_TRANSMISSION_FAILURE, s.getSampleInformation());
        assertTrue(s.toString(), s.toString().contains("Internal transmission failure: CH5-CH8 CH9-CH12"));
    }

    @Test
    public void shorterPacketLeavesMissingChannelsZero() {
        // Two analog words make a 10-byte packet; channels 3 to 12 must read zero and the sample
        // still counts as valid.
        Su06aSample s = new Su06aSample(0L, packet(7, 0, new int[] {0x1234, 0x0FED}, 0));
        assertEquals(7, s.getCount());
        assertEquals(0x1234, s.getAnalogInput(1));
        assertEquals(0x0FED, s.getAnalogInput(2));
        for (int ch = 3; ch <= 12; ch++) {
            assertEquals(0, s.getAnalogInput(ch));
        }
        assertEquals(Su06aSample.SINFO_VALID, s.getSampleInformation());
    }
}
