/*
 * Polls a sensor module over a serial port at 9600 baud, 8 data bits, 1 stop bit and no parity,
 * sending four 14-byte request frames in turn and keeping the latest temperature, humidity,
 * illuminance and power readings as text. runStart opens the port, runs one polling round on the
 * caller's thread, then hands further rounds to a Timer; runStop clears flag, waits for the
 * pending reply, cancels the Timer and closes the port. Each send sets interval, and write waits
 * until serialEvent, on the port's event thread, reads a 16-byte reply, decodes it by its byte 5
 * and clears interval, so at most one request is outstanding. Getters return readings truncated to
 * whole numbers, and faults are printed to standard output.
 */
package bravevio;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TooManyListenersException;

public class BravevioModule extends Thread implements SerialPortEventListener {
	/**
	 * Codes printed by setError: 70000 for a reply whose byte 10 is 0x52, and 70001 to 70009 for
	 * the matching port event types in serialEvent.
	 */
	public static final String ERROR = "70000";
	public static final String BI_ERROR = "70001";
	public static final String CD_ERROR = "70002";
	public static final String CTS_ERROR = "70003";
	public static final String DSR_ERROR = "70004";
	public static final String FE_ERROR = "70005";
	public static final String OE_ERROR = "70006";
	public static final String OBIE_ERROR = "70007";
	public static final String PE_ERROR = "70008";	
	public static final String RI_ERROR = "70009";
	public static final String TEMP_OVERFLOW = "32768";
	public static final String TEMP_UNDERFLOW = "32767";
	public static final String HUM_OVERFLOW = "255";
	public static final String HUM_UNDERFLOW = "254";
	public static final String ILL_OVERFLOW = "65535";
	public static final String ILL_UNDERFLOW = "65534";
	public static final String RWATT_OVERFLOW = "32767";
	public static final String RWATT_UNDERFLOW = "32768";
	private InputStream in;
	private OutputStream out;
	private SerialPort port;

	// Request frames; byte 8 selects the measured value
	private byte[] temps = new byte[] { (byte) 0x10, (byte) 0x81, (byte) 0x00,
			(byte) 0x00, (byte) 0x0E, (byte) 0xF0, (byte) 0x00, (byte) 0x00,
			(byte) 0x11, (byte) 0x00, (byte) 0x62, (byte) 0x01, (byte) 0xE0,
			(byte) 0x00 };

	private byte[] humid = new byte[] { (byte) 0x10, (byte) 0x81, (byte) 0x00,
			(byte) 0x00, (byte) 0x0E, (byte) 0xF0, (byte) 0x00, (byte) 0x00,
			(byte) 0x12, (byte) 0x00, (byte) 0x62, (byte) 0x01, (byte) 0xE0,
			(byte) 0x00 };

	private byte[] illum = new byte[] { (byte) 0x10, (byte) 0x81, (byte) 0x00,
			(byte) 0x00, (byte) 0x0E, (byte) 0xF0, (byte) 0x00, (byte) 0x00,
			(byte) 0x0D, (byte) 0x00, (byte) 0x62, (byte) 0x01, (byte) 0xE0,
			(byte) 0x00 };

	/**
	 * Besides byte 8, this frame also differs from the other three at byte 12 (0xE2 instead of
	 * 0xE0).
	 */
	private byte[] rWatt = new byte[] { (byte) 0x10, (byte) 0x81, (byte) 0x00,
			(byte) 0x00, (byte) 0x0E, (byte) 0xF0, (byte) 0x00, (byte) 0x00,
			(byte) 0x22, (byte) 0x00, (byte) 0x62, (byte) 0x01, (byte) 0xE2,
			(byte) 0x00 };


	/**
	 * Each holds the String.valueOf of the last decoded reading, or "No data" until a reply
	 * arrives; they are written on the serial event thread and read by the getters.
	 */
	private String temp, hum, ill, wat;
	/**
	 * True from runStart until runStop; write checks it between requests, so clearing it stops a
	 * round after the pending reply.
	 */
	private volatile boolean flag;
	private boolean sflag;
	/**
	 * True while a sent frame awaits its event; write sets it, serialEvent clears it, and runStop
	 * waits on it.
	 */
	private volatile boolean interval;
	private String comPort;
	private Timer timer;

	public BravevioModule(String comPort) {
		this.in = null;
		this.out = null;
		this.port = null;
		flag = false;
		sflag = false;
		this.comPort = comPort;
		temp = "No data";
		hum = "No data";
		ill = "No data";
		wat = "No data";
	}

	/**
	 * When started as a thread, repeats whole polling rounds with a one-second pause between them
	 * until flag is cleared.
	 */
	public void run() {
		while (flag) {
			try {
				write();
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		sflag = false;
	}

	public void runStart() {
		flag = true;
		open();
		if (in == null) {
			// open() has printed why the port could not be opened.
			throw new IllegalStateException("Could not open " + comPort);
		}
		// This first round blocks the caller until each of the four requests has had an event.
		write();
		timer = new Timer();
		// The Timer has a single thread, so a round longer than the period delays the next one
		// instead of overlapping it.
		timer.schedule(new TimeStar(this), 1000, 1000); // じぶの実行タイミング

	}

	/**
	 * Needs a successful runStart first, since timer must be set; close then blocks on the lock
	 * until any running write returns.
	 */
	public void runStop() {
		flag = false;
		while (interval) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		timer.cancel();
		timer = null;
		close();

	}

	private void open() {
		try {
			CommPortIdentifier comID = CommPortIdentifier
					.getPortIdentifier(comPort);
			port = (SerialPort) comID.open("SerialTestClass", 10000);
			port.setSerialPortParams(9600, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			port.addEventListener(this);
			// Only data-available notification is enabled here.
			port.notifyOnDataAvailable(true);
			out = port.getOutputStream();
			in = port.getInputStream();

		} catch (NoSuchPortException e) {
			e.printStackTrace();
		} catch (PortInUseException e) {
			e.printStackTrace();
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TooManyListenersException e) {
			e.printStackTrace();
		}
	}

	// Synchronized with write(), so the port is closed only once a write() under way has returned.
	private synchronized void close() {
		try {
			in.close();
			out.close();
			port.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized void write() {
		// On entry interval is normally false, so this test and the later ones reduce to flag:
		// once runStop clears it, the round ends before the next frame is sent.
		if (!(flag || interval)) {
			return;
		}

		interval = true;
		try {
			out.write(temps);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// There is no timeout; only serialEvent clearing interval ends this wait, and it does so
		// for any event, so an error event also moves on to the next frame.
		while (interval) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!(flag || interval)) {
			return;
		}

		interval = true;
		try {
			out.write(humid);
		} catch (IOException e) {
			e.printStackTrace();
		}
		while (interval) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!(flag || interval)) {
			return;
		}

		interval = true;
		try {
			out.write(illum);
		} catch (IOException e) {
			e.printStackTrace();
		}
		while (interval) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!(flag || interval)) {
			return;
		}

		interval = true;
		try {
			out.write(rWatt);
		} catch (IOException e) {
			e.printStackTrace();
		}
		while (interval) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void Analysis(byte[] bytes) {
		// A 0x52 in byte 10 takes precedence over byte 5; a reply whose byte 5 matches none of the
		// four values is ignored.
		if (bytes[10] == 0x52) {
			setError(bytes, ERROR);
		} else if (bytes[5] == 0x11) {
			setTemp(bytes);
		} else if (bytes[5] == 0x12) {
			setHum(bytes);
		} else if (bytes[5] == 0x0D) {
			setIll(bytes);
		} else if (bytes[5] == 0x22) {
			setWatt(bytes);
		}
	}

	public void serialEvent(SerialPortEvent aEvent) {

		switch (aEvent.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			// Reads the whole 16-byte reply, which may come over several reads, before Analysis.
			byte[] buffer = new byte[1024];
			int k = 0;
			try {
				// readNBytes blocks until 16 bytes or end of stream; an IOException leaves k at 0,
				// so the reply is dropped.
				k = in.readNBytes(buffer, 0, 16);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (k < 16) { // end of stream before a whole reply
				;
			} else {
				Analysis(buffer);
			}
			break;
		case SerialPortEvent.BI:
			setError(BI_ERROR);
			break;
		case SerialPortEvent.CD:
			setError(CD_ERROR);
			break;
		case SerialPortEvent.CTS:
			setError(CTS_ERROR);
			break;
		case SerialPortEvent.DSR:
			setError(DSR_ERROR);
			break;
		case SerialPortEvent.RI:
			setError(RI_ERROR);
			break;
		case SerialPortEvent.OE:
			setError(OE_ERROR);
			break;
		case SerialPortEvent.PE:
			setError(PE_ERROR);
			break;
		case SerialPortEvent.FE:
			setError(FE_ERROR);
			break;
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			setError(OBIE_ERROR);
			break;
		}
		// Cleared after every event type, handled or not, which releases the wait in write.
		interval = false;
	}

	private void setTemp(byte[] bytes) {
		short t1 = 0;
		short t2 = 0;
		t1 = (short) (bytes[14] & 0xFF);
		// Byte 14 is the low byte and byte 15 the high byte; the short cast makes the sum signed,
		// e.g. 0xEB,0x00 gives 235, so 23.5, and 0x9C,0xFF gives 156 - 256 = -100, so -10.0.
		t2 = (short) (bytes[15] << 8 & 0xFF00);
		double t = (double) (t2 + t1) / 10;
		this.temp = String.valueOf(t);
	}

	private void setHum(byte[] bytes) {
		short t1 = 0;
		// Only byte 14 is used, unsigned, so 0 to 255; e.g. 0x3C gives "60.0".
		t1 = (short) (bytes[14] & 0xFF);
		double h = t1;
		hum = String.valueOf(h);
	}

	private void setIll(byte[] bytes) {
		short t1 = 0;
		int t2 = 0;
		t1 = (short) (bytes[14] & 0xFF);
		t2 = bytes[15] << 8 & 0xFF00;
		// Same byte order as temperature, but unsigned and with no scaling, e.g. 0xF4,0x01 gives
		// 500.0 and 0x40,0x9C gives 40000.0.
		double i = t2 + t1;
		
		this.ill = String.valueOf(i);
	}

	private void setWatt(byte[] bytes) {
		short t1 = 0;
		short t2 = 0;
		t1 = (short) (bytes[14] & 0xFF);
		t2 = (short) (bytes[15] << 8 & 0xFF00);
		// Decoded like temperature: signed, tenths, e.g. 0x10,0x27 gives 10000, so 1000.0.
		double w = (double) (t2 + t1) / 10;
		wat = String.valueOf(w);
	}

	private void setError(String error) {
		System.out.println(error);
	}

	/**
	 * Prints the last stored value of that quantity, with the code appended directly, e.g.
	 * "23.570000", or "No data70000" before any reading.
	 */
	private void setError(byte[] bytes, String error) {
		if (bytes[5] == 0x11) {
			System.out.println(temp + error);
		} else if (bytes[5] == 0x12) {
			System.out.println(hum + error);
		} else if (bytes[5] == 0x0D) {
			System.out.println(ill + error);
		} else if (bytes[5] == 0x22) {
			System.out.println(wat + error);
		}
	}

	public String getTemp() {
		// The int cast truncates toward zero, e.g. "23.5" gives "23" and "-10.5" gives "-10"; "No
		// data" has no dot and is returned unchanged. The other getters work the same way.
		if (temp.indexOf(".") != -1) {
			double a = Double.parseDouble(temp);
			int i = (int) a;
			return String.valueOf(i);
		} else
		{
			return temp;
		}
	}
	
	public String getHum() {
		if (hum.indexOf(".") != -1) {
			double a = Double.parseDouble(hum);
			int i = (int) a;
			return String.valueOf(i);
		} else
		{
			return hum;
		}
	}
	
	public String getIll() {
		if (ill.indexOf(".") != -1) {
			double a = Double.parseDouble(ill);
			int i = (int) a;
			return String.valueOf(i);
		} else
		{
			return ill;
		}
	}
	
	public String getWatt() {
		if (wat.indexOf(".") != -1) {
			double a = Double.parseDouble(wat);
			int i = (int) a;
			return String.valueOf(i);
		} else
		{
			return wat;
		}
	}

	/**
	 * Runs write on the Timer thread; because write is synchronized, a round started here and one
	 * from run or runStart never interleave.
	 */
	class TimeStar extends TimerTask // 実行部分のタイマー
	{
		private BravevioModule module;

		public TimeStar(BravevioModule m) {
			module = m;
		}

		public void run() {
			module.write();
		}
	}
}
