package galtatra.etp.rkl.kis.applet;

import static org.junit.Assert.assertEquals;

import javacard.framework.AID;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import com.licel.jcardsim.smartcardio.CardSimulator;
import com.licel.jcardsim.utils.AIDUtil;
import com.licel.jcardsim.utils.ByteUtil;

/** jCardSim card with KeyInjectionApplet installed as the start installs it: install data = AID length, AID, 00. */
class SimulatedCard {
	static final String AID_HEX = "F00102030405";
	static final AID AID = AIDUtil.create(AID_HEX);

	final CardSimulator simulator = new CardSimulator();

	SimulatedCard() {
		byte[] installData = ByteUtil.byteArray("06" + AID_HEX + "00");
		simulator.installApplet(AID, KeyInjectionApplet.class, installData, (short) 0, (byte) installData.length);
	}

	ResponseAPDU send(int cla, int ins, int p1, int p2, String dataHex) {
		byte[] data = ByteUtil.byteArray(dataHex);
		return simulator.transmitCommand(data.length == 0 ? new CommandAPDU(cla, ins, p1, p2)
				: new CommandAPDU(cla, ins, p1, p2, data, 256));
	}

	/** Sends the command and returns the response data, checking that it ends with 9000. */
	byte[] ok(int cla, int ins, int p1, int p2, String dataHex) {
		ResponseAPDU response = send(cla, ins, p1, p2, dataHex);
		assertEquals(0x9000, response.getSW());
		return response.getData();
	}

	void assertSw(int sw, int cla, int ins, int p1, int p2, String dataHex) {
		assertEquals(Integer.toHexString(sw), Integer.toHexString(send(cla, ins, p1, p2, dataHex).getSW()));
	}

	byte[] select() {
		return ok(0x00, 0xA4, 0x04, 0x00, AID_HEX);
	}

	/** Selects, sets status 01, generates the key pair and sets status 03; returns GENERATE RSA KEY's answer. */
	byte[] personalise() {
		select();
		ok(0x80, 0xF0, 0x40, 0x01, "");
		byte[] lengths = ok(0x80, 0xAA, 0x00, 0x00, "");
		ok(0x80, 0xF0, 0x40, 0x03, "");
		return lengths;
	}

	/** Reads length bytes through a command whose data is offset (2) and length (2), 128 bytes at a time. */
	byte[] read(int ins, int p1, int p2, int length) {
		byte[] all = new byte[length];
		for (int offset = 0; offset < length; offset += 128) {
			int piece = Math.min(128, length - offset);
			byte[] data = ok(0x80, ins, p1, p2, String.format("%04X%04X", offset, piece));
			assertEquals(piece, data.length);
			System.arraycopy(data, 0, all, offset, piece);
		}
		return all;
	}
}
