package bravevio;

/**
 * Example caller: polls the module on the port given as its argument, prints the readings three
 * times, three seconds apart, and stops.
 */
public class BravevioExample {
	public static void main(String[] args) throws InterruptedException {
		BravevioModule module = new BravevioModule(args[0]);
		module.runStart();
		for (int i = 0; i < 3; i++) {
			System.out.println("temp " + module.getTemp() + ", hum " + module.getHum() + ", ill "
					+ module.getIll() + ", watt " + module.getWatt());
			Thread.sleep(3000);
		}
		module.runStop();
	}
}
