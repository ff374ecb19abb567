package cn.torbenia.example;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.net.Session;
import cn.torbenia.stubs.DeviceStub;

import java.nio.charset.StandardCharsets;

/**
 * The README's example: a device library for the SJJ1507 model, started from example/example.ini
 * against the device stand-in (started here on 127.0.0.1:18018). It opens a session, asks the
 * device for the SHA-256 of a message and prints the answer.
 */
public class ExampleHardLib extends BaseHardLib {

	public ExampleHardLib(String confPath) throws TAException {
		super(confPath);
	}

	@Override
	protected void setDriverModel() {
		this.driverModel = "SJJ1507";
	}

	public static void main(String[] args) throws Exception {
		DeviceStub device = new DeviceStub("127.0.0.1", 18018);
		device.start();
		ExampleHardLib lib = new ExampleHardLib(args.length > 0 ? args[0] : "example/example.ini");
		Session session = lib.openSession();
		try {
			byte[] answer = session.hsm.exchange(session.socket.rawSocket,
					"SHhello device".getBytes(StandardCharsets.US_ASCII));
			System.out.println("Device " + session.hsm.getHost() + " answered SHA-256: " + Forms.byteToHexString(answer));
		} finally {
			lib.closeSession(session);
			lib.finalize();
			device.stop();
		}
	}
}
