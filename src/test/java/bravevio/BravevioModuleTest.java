/*
 * Drives BravevioModule against a device on the far end of a socat pty pair, played by the
 * SensorModule stub process or by a thread in the test, which answers each 14-byte request with a
 * 16-byte reply. Each test starts its device, polls once with runStart then runStop, and compares
 * the four getters' strings. The After method ends every process the test started.
 */
package bravevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Runs BravevioModule against the sensor module stand-in (stubs/) over a socat pty pair. */
public class BravevioModuleTest {
	/**
	 * Absolute paths, so the socat links, the gnu.io port list and the stub's argument all name
	 * the same files whatever the working directory.
	 */
	private static final String PORT = new File("target/ttyModule").getAbsolutePath();
	private static final String STAND_IN_PORT = new File("target/ttyStandIn").getAbsolutePath();
	private final List<Process> processes = new ArrayList<>();

	static {
		// Read once, when gnu.io first lists the ports.
		System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
	}

	private void startPtyPair() throws Exception {
		processes.add(new ProcessBuilder("socat", "pty,link=" + PORT + ",raw,echo=0",
				"pty,link=" + STAND_IN_PORT + ",raw,echo=0").inheritIO().start());
		// socat makes the links some time after starting, so this waits for both before anything
		// opens them; it keeps waiting if socat never creates them.
		while (!new File(PORT).exists() || !new File(STAND_IN_PORT).exists()) {
			Thread.sleep(50);
		}
	}

	private void startStandIn(String... readings) throws Exception {
		startPtyPair();
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"stubs/SensorModule.java", STAND_IN_PORT));
		command.addAll(Arrays.asList(readings));
		processes.add(new ProcessBuilder(command).inheritIO().start());
	}

	@After
	public void stopStandIn() throws Exception {
		for (int p = processes.size() - 1; p >= 0; p--) {
			processes.get(p).destroy();
			processes.get(p).waitFor();
		}
	}

	private static List<String> readings(BravevioModule module) {
		return List.of(module.getTemp(), module.getHum(), module.getIll(), module.getWatt());
	}

	@Test
	public void runStartPollsTheFourMeasures() throws Exception {
		startStandIn("temp=23.7", "hum=55", "ill=500", "watt=100.0");
		BravevioModule module = new BravevioModule(PORT);
		// Before any poll, every getter returns "No data".
		assertEquals(List.of("No data", "No data", "No data", "No data"), readings(module));
		module.runStart();
		module.runStop();
		// The stub sends temperature as 237 tenths and the module reports only the whole part, 23;
		// power works the same way, 1000 tenths giving 100.
		assertEquals(List.of("23", "55", "500", "100"), readings(module));
	}

	@Test
	public void aReplySplitOverTwoReadsIsReadWhole() throws Exception {
		startPtyPair();
		Thread device = new Thread(() -> {
			// Plays the sensor module: each reply comes in two halves, 0.2 s apart.
			try (FileInputStream in = new FileInputStream(STAND_IN_PORT);
					FileOutputStream out = new FileOutputStream(STAND_IN_PORT)) {
				byte[] request = new byte[14];
				while (in.readNBytes(request, 0, 14) == 14) {
					// Only the selector echo, the 0x72 status and the value are filled in; every
					// other byte stays zero.
					byte[] reply = new byte[16];
					reply[5] = request[8];
					reply[10] = 0x72;
					reply[14] = (byte) 0xE8; // 1000, low byte first
					reply[15] = 0x03;
					// Writing the reply in two 8-byte halves, 200 ms apart, checks that the module
					// waits for all 16 bytes before decoding.
					out.write(reply, 0, 8);
					Thread.sleep(200);
					out.write(reply, 8, 8);
				}
			} catch (Exception e) {
				// the pty pair is gone
			}
		});
		// Daemon, so a thread still blocked on the pty cannot keep the JVM running.
		device.setDaemon(true);
		device.start();
		BravevioModule module = new BravevioModule(PORT);
		module.runStart();
		module.runStop();
		// Every selector gets 1000: 100 for temperature and power in tenths, 232 for humidity
		// (only the low byte, 0xE8), and 1000 for illuminance.
		assertEquals(List.of("100", "232", "1000", "100"), readings(module));
	}

	@Test(expected = IllegalStateException.class)
	public void runStartOnAMissingPortFails() {
		new BravevioModule(new File("target/ttyNone").getAbsolutePath()).runStart();
	}

	@Test
	public void temperatureAndPowerAreSignedIlluminanceIsNot() throws Exception {
		startStandIn("temp=-12.5", "hum=55", "ill=40000", "watt=-3.5");
		BravevioModule module = new BravevioModule(PORT);
		module.runStart();
		module.runStop();
		// -12.5 arrives as -125 tenths and -3.5 as -35, giving -12 and -3. 40000 is above 32767,
		// so it reads right only as unsigned.
		assertEquals(List.of("-12", "55", "40000", "-3"), readings(module));
	}

	@Test
	public void errorRepliesAndLineEventsArePrintedAsCodes() throws Exception {
		// Power is left out, so the stub answers its request with the 0x52 error reply.
		startStandIn("temp=23.7", "hum=55", "ill=500");
		BravevioModule module = new BravevioModule(PORT);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			module.runStart();
			module.runStop();
			// The port is opened only after runStop, and a break event is handed straight to
			// serialEvent.
			SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(PORT).open("test", 1000);
			module.serialEvent(new SerialPortEvent(port, SerialPortEvent.BI, false, true));
			port.close();
		} finally {
			System.setOut(stdout);
		}
		assertEquals("No data70000\n70001\n", printed.toString());
		assertEquals("No data", module.getWatt());
	}

	@Test
	public void runStopEndsThePolling() throws Exception {
		startStandIn("temp=23.7", "hum=55", "ill=500", "watt=100.0");
		BravevioModule module = new BravevioModule(PORT);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		module.runStart();
		Thread.sleep(2500); // halfway through a wait of the timer's cycle
		module.runStop();
		// Every thread the module started ends, so a caller's JVM can exit.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads that are new and not daemons are checked, each given up to 5 s to end.
			if (!before.contains(thread) && !thread.isDaemon()) {
				thread.join(5000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
	}
}
