package hu.jalbetec.su06a;

import com.knorrbremse.util.LibraryLoader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

/**
 * One instance per connected device, created by Su06aCollection with the native handle. After
 * removal the handle is 0 and isConnected returns false. Measurement state is guarded by the
 * SampleReceiver.class lock, which every instance shares, so one device's slow listener also
 * delays the others.
 */
public class Su06a {
    private int handle;
    private boolean connected;

    Su06a(int handle) {
    	connected = true;
        this.handle = handle;
    }

    int getHandle() {
        return handle;
    }

    /**
     * Called when the device leaves. Clearing measuring and sampleReceiver under the receiver lock
     * makes the receiver thread exit at its next check and makes samplesReceived drop any further
     * samples.
     */
    void su06aRemoved() {
    	handle = 0;
    	connected = false;
    	// Make sampleReceiver listeners leave.
        synchronized (SampleReceiver.class) {
        	measuring = false;
        	sampleReceiver = null;
        }
    }

    /**
     * Returns a boolean value indicating whether the SU06A is still connected
     * to the computer via USB interface.
     * @return is the device connected to the computer?
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Raw Vector of ISu06aSampleListener. Every access locks the Vector itself, so adding or
     * removing a listener waits until a running dispatch has finished.
     */
    private Vector listeners = new Vector();

    /**
     * Adds a listener to the list of registered sample listeners,
     * if not added yet.
     *
     * @param listener ISu06aSampleListener type of sample listener to add
     *
     * @see ISu06aSampleListener
     * @see #startMeasurement()
     * @see #startMeasurementReaderThread()
     */
    public void addListener(ISu06aSampleListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener) == false) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Erases all sample listeners.
     * The measurement is not stopped unless stopMeasurement is called manually.
     *
     * @see #stopMeasurement()
     */
    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Removes a sample listener from the list of the registered sample
     * listeners.
     *
     * @param listener ISu06aSampleListener type of sample listener
     *
     * @see #stopMeasurement()
     * @see #startMeasurement()
     * @see #startMeasurementReaderThread()
     */
    public void removeListener(ISu06aSampleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Runs on the receiver thread while holding the listener lock. An exception from one listener
     * is only printed, and the remaining listeners still get the sample.
     */
    private void invokeListeners_su06aSample(Su06aSample sample) {
        synchronized (listeners) {
        	for (int i = 0; i < listeners.size(); i++) {
                try {
                    ISu06aSampleListener listener = (ISu06aSampleListener) listeners.get(i);
                    listener.su06aSample(sample);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
        	}
        }
    }

    private void invokeListeners_bufferOverrun() {
        synchronized (listeners) {
        	for (int i = 0; i < listeners.size(); i++) {
                try {
                    ISu06aSampleListener listener = (ISu06aSampleListener) listeners.get(i);
                    listener.bufferOverrun();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
        	}
        }
    }

    /**
     * -1 means not read yet. queryVersion fills all three together, and they are then kept for the
     * life of the instance.
     */
    private int hw_version = -1;
    private int if_version = -1;
    private int sw_version = -1;

    /**
     * Expects a reply like "SU06A V01.02.003", read from fixed character positions as hardware 1,
     * interface 2, software 3. A reply without the prefix leaves the values at -1 without an
     * error, so the next getter asks again.
     */
    private void queryVersion() throws IOException {
    	if(hw_version == -1) {
        	String result = sendMessage("WHO?");
            if(result.startsWith("SU06A V")) {
            	try {
                	hw_version = Integer.valueOf(result.substring(7, 9));
                	if_version = Integer.valueOf(result.substring(10, 12));
                	sw_version = Integer.valueOf(result.substring(13, 16));
            	}
            	catch(NumberFormatException e) {
            		// Reset all three so a partly parsed reply is not kept as a valid version.
            		hw_version = sw_version = if_version = -1;
            		throw new IOException("Invalid version number format");
            	}
            }
    	}
    }

    /**
     * Queries the hardware version number of the SU06A unit.
     *
     * @return hw_version number
     * @throws java.io.IOException
     * @see #getIfVersion()
     * @see #getSwVersion()
     */
    public int getHwVersion() throws IOException {
    	queryVersion();
    	return hw_version;
    }

    /**
     * Queries the interface version number of the SU06A unit.
     *
     * @return if_version number
     * @throws java.io.IOException
     * @see #getHwVersion()
     * @see #getSwVersion()
     */
    public int getIfVersion() throws IOException {
    	queryVersion();
    	return if_version;
    }

    /**
     * Queries the software version number of the SU06A unit.
     *
     * @return sw_version number
     * @throws java.io.IOException
     * @see #getHwVersion()
     * @see #getIfVersion()
     */
    public int getSwVersion() throws IOException {
    	queryVersion();
    	return sw_version;
    }

    /**
     * Sets the sample time to be used during the measurement.
     * (This configuration comes into effect only after a new measurement is started)
     * @param   ms  sample time, valid range: 1ms-1000ms
     * @throws IOException
     *                       When the command was not accepted by the device, or
     *                       a time-out occured before receiving the return value.
     * @see #getSampleTime()
     */
    public void setSampleTime(int ms) throws IOException, IllegalArgumentException {
    	// The assertion only runs when assertions are enabled. The check below lets 0 to 9999
    	// through and leaves the 1 to 1000 limit to the device, whose ERROR 011 becomes an
    	// IllegalArgumentException.
    	assert(ms>=1 && ms<=1000) : "Invalid sample time selected: "+ms;
    	if(ms >= 0 && ms <= 9999) {
	    	String rtv = sendMessage("RATE " + ms + "MS");
	    	if(rtv.equals("OK01")) {
	    		// Kept because startMeasurement passes cycleTime to the native start call. It
	    		// stays 0 until this method or getSampleTime succeeds.
	    		cycleTime = ms;
	    		return;
	    	}
	    	else if(rtv.equals("ERROR 011"))
	    		throw new IllegalArgumentException("SU06A: Invalid sample time: " + ms + "ms");
	    	else
	    		throw new IOException("Sample rate configuration failed");
    	}
    	else
    		throw new IllegalArgumentException("Sample time is out of range.");
    }

    /**
     * Queries the sample cycle time from the device. This is the configuration
     * which will take effect after measurement start. (setSampleTime(...))
     *
     * @return sample cycle time (ms)
     * @throws IOException
     *         This exception is thrown when the query failed or when the
     *         returned value could not be converted to integer number.
     */
    public int getSampleTime() throws IOException {
    	// The reply is "=<n>MS", so "=10MS" gives 10. Upper-casing also accepts "ms". The result
    	// updates cycleTime for the next start.
    	String rtv = sendMessage("RAT?").toUpperCase();
    	if(rtv.startsWith("=") && rtv.endsWith("MS")) {
    		try {
    			return cycleTime = Integer.parseInt(rtv.substring(1, rtv.length() - 2));
    		}
    		catch(NumberFormatException e) {
    			throw new IOException("The queried sample time value is invalid");
    		}
    	}
    	else {
    		throw new IOException("Sample time query failed");
    	}
    }

    /**
     * Sets the full scale value for one of the three analog input channel groups. (1: CH1-4, 2: CH5-8, 3: CH9:12)
     *
     * @param group_id Analog channel group id (CH1-4:1, CH5-8:2, CH9-12:3)
     * @param full_scale new full scale value (15V, 150V)
     *
     * @throws java.io.IOException When the SU06A cannot confirm the new setting, an exception will be thrown.
     * @throws java.lang.IllegalArgumentException if the group id or the full scale value is invalid.
     * @see #getAnalogFullScale(int)
     *
     */
    public void setAnalogFullScale(int group_id,int full_scale) throws IOException, IllegalArgumentException {
    	// The assertions are off by default. Without them the device validates the input, and its
    	// error codes become IllegalArgumentException. Group 2 at 150 V is sent as "ARNG 2,150V".
    	assert (group_id>=1 && group_id<=3) : "Invalid channel group selected: "+group_id;
    	assert (full_scale==15 || full_scale==150) : "Invalid full scale selected: "+full_scale;
    	String rtv = sendMessage("ARNG " + group_id + "," + full_scale + "V");
    	if(rtv.equals("OK02"))
    		return;
    	else if(rtv.equals("ERROR 021"))
    		throw new IllegalArgumentException("SU06A: Invalid channel group id: " + group_id);
    	else if(rtv.equals("ERROR 022"))
    		throw new IllegalArgumentException("SU06A: Invalid full scale: " + full_scale);
    	else
    		throw new IOException("Analog input range selection failed: setAnalogFullScale(" + group_id + "," + full_scale + ")");
    }

    /**
     * Queries the full scale value for an analog channel group.
     *
     * @param group_id Analog channel group id (CH1-4:1, CH5-8:2, CH9-12:3)
     * @return the full scale value (15V or 150V)
     *
     * @see #setAnalogFullScale(int,int)
     *
     * @throws java.io.IOException When the query fails or the SU06A
     * returns an invalid full scale value, an exception will be thrown.
     * @throws java.lang.IllegalArgumentException if the group id value is invalid.
     */
    public int getAnalogFullScale(int group_id) throws IOException, IllegalArgumentException {
    	assert (group_id>=1 && group_id<=3) : "Invalid channel group selected: "+group_id;
    	String rtv = sendMessage("ARN? " + group_id);
    	if(rtv.startsWith("=") && rtv.endsWith("V")) {
    		try {
    			// Strips "=" and the trailing "V", so "=150V" gives 150.
    			return Integer.parseInt(rtv.substring(1, rtv.length() - 1));
    		}
    		catch(NumberFormatException e) {
    			throw new IOException("The queried analog channel group full scale is invalid");
    		}
    	}
    	else if(rtv.equals("ERROR 031"))
    		throw new IllegalArgumentException("SU06A: Invalid channel group id: " + group_id);
    	else
    		throw new IOException("Analog channel group full scale query failed");
    }

    /**
     * Turns on the low-pass filter on the analog channels and sets the break point to
     * 2Hz or 5Hz. 'OFF' switches the filter off.
     *
     * @param break_point
     *        Is either 0 (switch off), 2 (2Hz) or 5 (5Hz) at the moment.
     * @throws java.io.IOException
     *        When the SU06A cannot confirm the new setting, an exception will be thrown.
     * @throws java.lang.IllegalArgumentException
     *        if the filter break point value is invalid.
     * @see #getFilterConfiguration()
     */
    public void setFilterConfiguration(int break_point) throws IOException, IllegalArgumentException {
    	assert(break_point==0 || break_point==2 || break_point==5) : "Invalid break point for filtering: "+break_point;
    	String param;
    	switch(break_point) {
    	case 0: param="OFF"; break;
    	case 2: param="2HZ"; break;
    	case 5: param="5HZ"; break;
		// Unsupported values are rejected here, before anything is sent.
		default:
			throw new IllegalArgumentException("Invalid filter break point: "+break_point);
    	}
    	String rtv = sendMessage("FILT " + param);
    	if(rtv.equals("OK04"))
    		return;
    	else if(rtv.equals("ERROR 041"))
    		throw new IllegalArgumentException("SU06A: Invalid filter break point: "+break_point);
    	else
    		throw new IOException("Filter activation failed");
    }

    /**
     * Queries the state of the low-pass filter on the analog channels. 'OFF' means
     * it's switched off, '2Hz' means the break point is set to 2Hz and '5Hz' means
     * 5Hz.
     *
     * @return
     * 		0 = 'OFF' (switch off), 2 = '2Hz' (2Hz) or 5 = '5Hz' (5Hz)
     * @throws java.io.IOException
     *         When the query is not answered or the device is not synchronized.
     * @see #setFilterConfiguration(int)
     */
    public int getFilterConfiguration() throws IOException {
    	int break_point = 0;
    	String rtv = sendMessage("FIL?");
    	if(rtv.equals("=OFF"))
    		break_point = 0;
    	else if(rtv.equals("=2HZ"))
    		break_point = 2;
    	else if(rtv.equals("=5HZ"))
    		break_point = 5;
    	else
    		throw new IOException("Unexpected response to 'FIL?': '"+rtv+"'");
    	return break_point;
    }

    /**
     * Sets the compatibility comparison level of the internal comparators used
     * by the digital inputs. Must be either 'A' or 'B'.
     *
     * @param comp_level_id Compatible comparison level id ('A' or 'B')
     *
     * @throws java.io.IOException When the SU06A cannot confirm the new setting, an exception will be thrown.
     * @throws java.lang.IllegalArgumentException if the comparison level letter value is invalid.
     *
     * @see #getComparisonLevel()
     */
    public void setComparisonLevel(char comp_level_id) throws IOException, IllegalArgumentException {
    	assert(comp_level_id=='A' || comp_level_id=='B') : "Invalid compatible comparison level selected: "+comp_level_id;
    	String rtv = sendMessage("COMP " + comp_level_id);
    	if(rtv.equals("OK05"))
    		return;
    	else if(rtv.equals("ERROR 051"))
    		throw new IllegalArgumentException("SU06A: Invalid comparison level selected: "+comp_level_id);
    	else
    		throw new IOException("Comparison level of digital inputs could not be set");
    }

    /**
     * Queries the current comparison level of the digital inputs.
     *
     * @throws java.io.IOException
     *        Thrown for unexpected response to the query.
     * @see #setComparisonLevel(char comp_level_id)
     *
     * @return comparison level ('A' or 'B')
     */
    public char getComparisonLevel() throws IOException {
    	char comp_level_id = 'A';
    	String rtv = sendMessage("COM?");
    	if(rtv.equals("=A"))
    		comp_level_id = 'A';
    	else if(rtv.equals("=B"))
    		comp_level_id = 'B';
    	else
    		throw new IOException("Undexpected response to 'COM?': "+rtv);
    	return comp_level_id;
    }
    private String channelConfiguration = null;
    /**
     * Read once and kept for the life of the instance, so sensor changes after the first query are
     * not seen. The reply must be "=" followed by at least 12 characters, one per channel.
     */
    private void queryChannelConfiguration() throws IOException {
    	if(channelConfiguration == null) {
	    	String rtv = sendMessage("INT?");
	    	if(rtv.startsWith("=") == false  ||  rtv.length() < 13)
	    		throw new IOException("Analog channel input types could not be retrieved");
	    	channelConfiguration = rtv.substring(1);
    	}
    }
    /**
     * Returns whether an analog channel of the SU06A has a
     * current or a voltage sensor connected to it.
     *
     * @param channel
     *        Input channel id to be evaluated
     * @return
     * 		true if a current sensor is connected to the SU06A on channel 'channel'
     *
     * @throws java.io.IOException Thrown if current channel configuration cannot be confirmed.
     * @throws java.lang.IllegalArgumentException thrown if the channel id specified is
     * invalid.
     */
    public boolean isCurrentInput(int channel) throws IOException, IllegalArgumentException {
    	assert(channel>=1 && channel<=12) : "Invalid channel queried CH"+channel;
    	queryChannelConfiguration();
    	if(channelConfiguration.length() < channel  ||  channel < 1)
    		throw new IllegalArgumentException("Invalid channel queried: "+channel);
    	// Channel 1 is the first character after "=". Any character other than 'V' is reported as
    	// a current input.
    	return channelConfiguration.charAt(channel - 1) != 'V';
    }

    /**
     * synchronize() also reads this to decide whether to restart the measurement after
     * resynchronizing.
     */
    private boolean measuring = false;

    static {
    	// A load failure is only printed. The native methods then fail with UnsatisfiedLinkError
    	// when called.
    	try {
    	    LibraryLoader.load("SU06A");
    	}
    	catch(Throwable e) {
    		System.out.println("Su06aCollection: ERROR: Native SU06A API implementation could not be loaded.");
    		e.printStackTrace();
    	}
    }

    /**
     * Command the SU06A to start sending samples. The samples are received
     * in a worker thread and are sent to the sample listeners if they have
     * been added to this class.
     *
     * @see #addListener(ISu06aSampleListener)
     *
     * @throws java.io.IOException
     *         in case of no response or invalid response (anything but 'OK06')
     */
    public void startMeasurement() throws IOException {
    	// "ERROR 000" means the device reported it is out of sync. synchronize() restarts the
    	// measurement itself when measuring is already set.
    	String answ = this.startMeasurement("MEAS", cycleTime);
    	if(answ.equalsIgnoreCase("ERROR 000")) {
    		try {
    			synchronize();
    		}
    		catch(IOException e) {
    			throw new IOException("'ERROR 000' has been received and synchronization failed.");
    		}
    	}
    	if(answ.equals("OK06")) {
    		startMeasurementReaderThread();
    	}
    	else throw new IOException("Failed to start measurement");

    }

    /**
     * Starts the measurement reader thread if the subsystem is not busy
     * starting/stopping the measurement.
     */
    public void startMeasurementReaderThread() {
        // The null check under the class lock keeps a second call from starting another receiver
        // while one is running.
        synchronized (SampleReceiver.class) {
        	if(sampleReceiver == null) {
	        	measuring = true;
	        	// A Thread can only be started once, so each start creates a new receiver, and
	        	// stopMeasurement drops the old one.
	        	sampleReceiver = new SampleReceiver();
	        	sampleReceiver.start();
        	}
		}
    }

	/**
     * Sends the measurement start command to the device.
     *
     * @param command the start command
     * @param cycleTime the sample cycle time (ms)
     * @throws java.io.IOException
     * @return the device's response, "OK06" when started successfully.
     */
    private native String startMeasurement(String command, long cycleTime) throws IOException;

    /**
     * Stop sending samples.
     *
     * @throws java.io.IOException
     *         in case of a communication failure
     *
     * @see #addListener(ISu06aSampleListener)
     */
    public void stopMeasurement() throws IOException {
        // The receiver is cleared before STOP is sent, so samples that are still arriving get
        // discarded. Because the receiver holds this lock while delivering, a listener call in
        // progress finishes before this block runs.
        synchronized (SampleReceiver.class) {
        	measuring = false;
        	sampleReceiver = null;
        }

        // isSync is true, so an ERROR 000 reply does not start a resynchronization. The reply is
        // ignored.
        sendMessage("STOP", 2000L, true);

        try {
        	// Short pause after STOP before the caller sends the next command. An interrupt ends
        	// it early and is swallowed.
        	Thread.sleep(50);
        }
        catch(InterruptedException e) { }
    }

    /**
     * Synchronize with SU06A and restart the measurement if it was running.
     * @throws java.io.IOException
     */
    public void synchronize() throws IOException {
        // Request a sync. Remember: measurement is running fast!

    	// Flush unprocessed samples from the rx message queue.
    	sendMessage("", true);
    	// Every send in this method passes isSync true. Otherwise an ERROR 000 reply would call
    	// synchronize() again from inside itself. Empty messages are never checked for ERROR 000
    	// anyway.
    	sendMessage("", true);

    	// Synchronize
        sendMessage("SYNC", true);

    	// Flush unprocessed samples from the rx message queue.
        sendMessage("STOP", true);

        // Wait until the SU06A unit stops and stops sending
        try { Thread.sleep(150); }
        catch(InterruptedException e) { }

        // Flush garbage and junk samples from the rx buffer.
        purgeBuffers();

        // Finally the expected response:
        if(sendMessage("SYNC", true).equals("OK00")==false)
        	throw new IOException("Synchronization failed.");

        // Re-start measurement if it was running before.
        if(measuring) {
        	// The STOP sent above does not clear measuring, so this restarts only if
        	// stopMeasurement was not called.
        	startMeasurement();
        }
    }

    /**
     * Configures the digital/analog output CH1 or CH2 to the level specified.
     * Valid range of the unitless level is 0-4095.
     *
     * @param channel_id valid range is 1 or 2
     * @param level valid range is 0-4095
     * @throws IOException
     * @throws IllegalArgumentException throws if channel id or level input is invalid
     */
    public void setAnalogOutput(int channel_id, int level) throws IOException, IllegalArgumentException {
    	assert(channel_id>=1 && channel_id<=2) : "Invalid analog output channel ID: "+channel_id;
    	assert(level>=0 && level<=4095) : "Invalid output level: "+level;
    	String rtv = sendMessage("AOUT " + channel_id + "," + level);
    	if(rtv.equals("OK08"))
    		return;
    	else if(rtv.equals("ERROR 081"))
    		throw new IllegalArgumentException("SU06A: Invalid output channel id: "+channel_id);
    	else if(rtv.equals("ERROR 082"))
    		throw new IllegalArgumentException("SU06A: Invalid output level: "+level+" for channel "+channel_id);
    	else
    		throw new IOException("Failed to configure an analog output channel. setAnalogOutput("+channel_id+", "+level+")="+rtv);
    }

    /**
     * The reply is "=<level>", so "=2048" gives 2048. ERROR 101 means the device rejected the
     * channel id.
     */
    public int getAnalogOutput(int channel_id) throws IOException, IllegalArgumentException {
    	assert(channel_id>=1 && channel_id<=2) : "Invalid analog output channel ID: "+channel_id;
    	String rtv = sendMessage("AOU? "+channel_id);
    	if(rtv.startsWith("=")) {
    		try {
    			return Integer.parseInt(rtv.substring(1));
    		}
    		catch(NumberFormatException e) {
    			throw new IOException("Unexpected response to 'AOU?': "+rtv);
    		}
    	}
    	if(rtv.equals("ERROR 101"))
    		throw new IllegalArgumentException("SU06A: Invalid output channel id: "+channel_id);
    	else
    		throw new IOException("Unexpected response to 'AOU?': "+rtv);
    }

    /**
     * Sends the configuration command to the SU06A.
     * @param switch_state must be 'A' or 'B' at the moment
     * @throws IOException
     * @throws IllegalArgumentException throws if state argument is invalid
     */
    public void setRelayOutput(char switch_state) throws IOException, IllegalArgumentException {
    	assert(switch_state=='A' || switch_state=='B') : "Invalid switch state: "+switch_state;
    	String rtv = sendMessage("ROUT " + switch_state);
    	if(rtv.equals("OK09"))
    		return;
    	else if(rtv.equals("ERROR 091"))
    		throw new IllegalArgumentException("SU06A: Invalid relay output state: "+switch_state);
    	else
    		throw new IOException("Relay output could not be configured");
    }

    /**
     * Queries the state of the switch output:
     * @return 'A' or 'B' when valid a response was returned from the device.
     * @throws java.io.IOException
     *         Thrown when invalid response arrived or no response
     *         arrived.
     */
    public char getRelayOutput() throws IOException {
    	char switch_state = 'A';
    	String rtv = sendMessage("ROU?");
    	if(rtv.equals("=A"))
    		switch_state = 'A';
    	else if(rtv.equals("=B"))
    		switch_state = 'B';
    	else
    		throw new IOException("Unexpected response to 'ROU?': "+rtv);
    	return switch_state;
    }

    /**
     * Native and synchronized on this instance, like sendMessageNative and purgeBuffers, so port
     * and command calls on one device never overlap.
     */
    public native synchronized boolean openPort();
    public native synchronized void closePort();

    /**
     * Kills the garbage content of the receive input buffer. This is usually done before
     * taking the receive buffer into use after changing the measurement configuration.
     * Always stop the measurement before calling this method.
     */
    private native synchronized boolean purgeBuffers();

    public static native String getSU06APortName();

    private String sendMessage(String message, boolean isSync) throws IOException {
    	return sendMessage(message, 2000L, isSync);
    }

    /**
     * Any non-empty command answered with ERROR 000 triggers a resynchronization first. The caller
     * still receives "ERROR 000" and then treats it as its own failure.
     */
    private String sendMessage(String message, long timeOut, boolean isSync) throws IOException {
    	String response = sendMessageNative(message, timeOut);
    	if(isSync == false  &&  message.length() > 0  &&  response != null  &&  response.equalsIgnoreCase("ERROR 000")) {
    		try {
    			synchronize();
    		}
    		catch(IOException e) {
    			throw new IOException("'ERROR 000' has been received and synchronization failed.");
    		}
    	}
    	return response;
    }

    /**
     * Sends a command to the device and returns the response. Blocks
     * the calling thread until a response arrives from the device.
     * A timeout protection prevents the thread from being blocked
     * forever.
     *
     * @param message
     *        Command to send to the device
     *
     * @throws java.io.IOException
     */
    private String sendMessage(String message) throws IOException {
    	return sendMessage(message, 2000L);
    }

    private String sendMessage(String message, long timeOut) throws IOException {
    	return sendMessage(message, timeOut, false);
    }

    /**
     * Synchronized so only one command and its response are in flight per device. The wrappers
     * pass 2000 as timeOut.
     */
    synchronized native String sendMessageNative(String message, long timeOut) throws IOException;

    /**
     * Non-null only while a measurement is running. It is written only under the
     * SampleReceiver.class lock.
     */
    private SampleReceiver sampleReceiver = null;
    private int cycleTime;
    /**
     * Wraps the raw bytes in a sample and queues it. Samples that arrive when no receiver is set,
     * before start or after stop or removal, are dropped.
     */
    private void samplesReceived(long timestamp, byte[] samples) {
        synchronized (SampleReceiver.class) {
            if (sampleReceiver != null) {
                sampleReceiver.add(new Su06aSample(timestamp, samples));
            }
        }
    }

    /**
     * Forwarded directly rather than through the receiver queue, so samples already queued are
     * still delivered after this event.
     */
    private void bufferOverrun() {
    	invokeListeners_bufferOverrun();
    }

    /**
     * Decouples sample arrival from listener calls: add only queues, and run delivers. The queue
     * has no size limit.
     */
    private class SampleReceiver extends Thread {
        private LinkedList samples = new LinkedList();

        void add(Su06aSample sample) {
            synchronized (samples) {
                samples.add(sample);
                // Wakes the receiver at once instead of after its 100 ms wait.
                samples.notify();
            }
        }

        @Override
        public void run() {
        	// A receiver runs only while it is the current one, so a start soon after a stop
        	// does not keep the old receiver running beside the new one.
        	while(sampleReceiver == this) {
	            Su06aSample sample = null;
	            synchronized (samples) {
	                if (samples.size() == 0) {
	                    try {
	                        // A timed wait, so the loop checks sampleReceiver again at least every
	                        // 100 ms even when no samples arrive. A sample that arrives is taken on
	                        // the next pass.
	                        samples.wait(100);
	                    }
	                    catch (InterruptedException e) {
	                    }
	                }
	                else {
	                    sample = (Su06aSample) samples.removeFirst();
	                }
	            }
	            // Delivering under the class lock means no further sample reaches listeners once
	            // stopMeasurement or su06aRemoved has returned, because sampleReceiver is checked
	            // again here. It also blocks samplesReceived while listeners run.
	            synchronized (SampleReceiver.class) {
	                if (sample != null  &&  sampleReceiver == this) {
	                    invokeListeners_su06aSample(sample);
	                }
	            }
        	}
        }
    }
}
