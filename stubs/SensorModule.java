// Stand-in for the sensor module, a device that can't be had here. It answers BravevioModule's
// request frames on its end of a socat pty pair, from the readings given on its command line:
//   java stubs/SensorModule.java <tty> temp=23.7 hum=55 ill=500 watt=100.0
// A reading left out is answered with an error reply (0x52 at byte 10).

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SensorModule {
	public static void main(String[] args) throws Exception {
		Map<String, Byte> selectors = Map.of("temp", (byte) 0x11, "hum", (byte) 0x12, "ill",
				(byte) 0x0D, "watt", (byte) 0x22);
		Map<Byte, Double> readings = new HashMap<>();
		for (int a = 1; a < args.length; a++) {
			String[] reading = args[a].split("=");
			readings.put(selectors.get(reading[0]), Double.parseDouble(reading[1]));
		}
		try (FileInputStream in = new FileInputStream(args[0]);
				FileOutputStream out = new FileOutputStream(args[0])) {
			byte[] request = new byte[14];
			while (in.readNBytes(request, 0, 14) == 14) {
				byte selector = request[8];
				Double value = readings.get(selector);
				byte[] reply = new byte[16];
				System.arraycopy(request, 0, reply, 0, 4);
				System.arraycopy(request, 7, reply, 4, 3);
				System.arraycopy(request, 4, reply, 7, 3);
				reply[10] = (byte) (value == null ? 0x52 : 0x72);
				reply[11] = 0x01;
				reply[12] = request[12];
				if (value != null) {
					// Temperature and power in tenths, humidity one byte; low byte first.
					boolean tenths = selector == 0x11 || selector == 0x22;
					int v = (int) Math.round(tenths ? value * 10 : value);
					reply[13] = (byte) (selector == 0x12 ? 1 : 2);
					reply[14] = (byte) v;
					reply[15] = (byte) (v >> 8);
				}
				out.write(reply);
			}
		}
	}
}
