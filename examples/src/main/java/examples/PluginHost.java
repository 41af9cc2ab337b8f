/*
 * Example that does the part of the iControl/Densite host for the HMP-1801 plug-in, whose host program can't be had:
 * it creates the card's service MTDensiteService_95, sets what the host sets (slot, token, firmware version) and
 * starts it, carries the service's commands to the card on TCP 5200 as Densite frames and hands every frame of the
 * card back to it, and shows the plug-in's panel HMP1801_95 in a window, its requests going to the service.
 *
 * Usage: java examples.PluginHost [card address]
 * The card address defaults to 127.0.0.1, where the stand-in card listens.
 */
package examples;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.briberia.densite.card.HMP.service.MTDensiteService_95;
import com.briberia.densite.card.HMP.ui.HMP1801_95;
import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.icontrol.service.MTServiceProxy;

public class PluginHost {

	private static final Logger log = Logger.getLogger(PluginHost.class);

	private static final int PORT = 5200;
	/** The firmware version the host gives the service: 5.1, the newest the plug-in knows */
	private static final String FIRMWARE_VERSION = "5.1.0";
	private static final int OP_NACK = 0x0001;
	/** Waits for a reply, and for frames the card sends by itself when nothing is to be sent (ms) */
	private static final int REPLY_TIMEOUT = 3000;
	private static final int IDLE_WAIT = 100;
	/** Reply opcodes meaning "the first frame that comes" and "none" */
	private static final int ANY = -1;
	private static final int NONE = -2;

	private final MTDensiteService_95 service;
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	/** destination and source ids of the card's DEV_ID, copied into every frame sent */
	private final byte[] ids = new byte[2];
	private boolean allDataArrived;

	/**
	 * Connects to the card, reads its DEV_ID, creates the service for its slot, wires it to proxy and starts it.
	 */
	public PluginHost(String address, MTServiceProxy proxy) throws IOException {
		socket = new Socket(address, PORT);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		// No timeout is set yet, so the constructor waits until the card sends its DEV_ID.
		byte[] devId = readFrame();
		// DEV_ID bytes 1 and 2 become the ids of every frame sent. Byte 2 is also taken as the
		// slot.
		ids[0] = devId[1];
		ids[1] = devId[2];
		int slot = devId[2];
		service = new MTDensiteService_95();
		service.setCardData(address + "_slot" + slot, slot);
		service.setFirmwareVersion(FIRMWARE_VERSION);
		service.addStateListener(proxy::update);
		proxy.setParameterSetter(service::setParameter);
		service.startService();
	}

	/**
	 * Sends the commands the service has queued, each one followed by the frames of the card up to its reply; with
	 * none queued, takes the frames the card sends by itself for a moment. The first time nothing is queued, tells
	 * the service that all its data has arrived.
	 */
	public void exchange() throws IOException {
		List<MTDensiteCommand> commands = service.takePendingCommands();
		// The service is told this only once, on the first pass that finds the queue empty.
		if (commands.isEmpty() && !allDataArrived) {
			allDataArrived = true;
			service.allDataArrived();
		}
		for (MTDensiteCommand command : commands) {
			send(command.message);
			receive(service.replyOpcode(command.opcode), REPLY_TIMEOUT);
		}
		// NONE matches no opcode, so this takes frames until IDLE_WAIT passes with none arriving,
		// and that timeout is not logged.
		if (commands.isEmpty()) {
			receive(NONE, IDLE_WAIT);
		}
	}

	/**
	 * A Densite frame around message (opcode and params): STX, ids, LEN, message, checksum (plain sum).
	 */
	private void send(byte[] message) throws IOException {
		byte[] frame = new byte[message.length + 5];
		frame[0] = 0x02;
		frame[1] = ids[0];
		frame[2] = ids[1];
		// LEN is a single byte, so a message holds at most 255 bytes.
		frame[3] = (byte) message.length;
		System.arraycopy(message, 0, frame, 4, message.length);
		int sum = 0;
		// The checksum is the low 8 bits of the sum of every byte before it, STX included. A sum
		// of 0x1F3 is sent as 0xF3.
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i] & 0xFF;
		}
		frame[frame.length - 1] = (byte) sum;
		out.write(frame);
		out.flush();
	}

	/**
	 * Hands each frame of the card to the service until the reply with opcode reply (ANY: any frame; a NACK always)
	 * has come, or no frame came for timeout ms.
	 */
	private void receive(int reply, int timeout) throws IOException {
		socket.setSoTimeout(timeout);
		try {
			while (true) {
				byte[] frame = readFrame();
				// Bytes 4 and 5 hold the opcode, high byte first, right after STX, the two ids and
				// LEN. For example 0x01 0x23 gives 0x0123.
				int opcode = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
				// The payload is LEN minus the two opcode bytes: the frame length minus 4 header
				// bytes, 2 opcode bytes and the checksum. LEN 5 gives a 10-byte frame and 3
				// payload bytes. LEN must be at least 2.
				byte[] payload = new byte[frame.length - 7];
				System.arraycopy(frame, 6, payload, 0, payload.length);
				service.receiveMessage(new MTDensiteCommand(opcode, payload, 0));
				// A NACK ends the wait whatever reply was expected.
				if (reply == ANY || opcode == reply || opcode == OP_NACK) {
					return;
				}
			}
		}
		catch (SocketTimeoutException e) {
			if (reply != NONE) {
				log.warn("No reply " + Integer.toHexString(reply) + " from the card");
			}
		}
	}

	private byte[] readFrame() throws IOException {
		byte[] header = new byte[4];
		// Only the first byte waits under the caller's timeout. Once a frame has started, the rest
		// is read with no timeout so it is never cut in half. The caller's timeout is put back in
		// the finally block, so a SocketTimeoutException can only come before a frame starts.
		header[0] = in.readByte();
		int timeout = socket.getSoTimeout();
		socket.setSoTimeout(0);
		byte[] frame;
		try {
			in.readFully(header, 1, 3);
			// LEN counts only the message, so the frame is LEN + 5 bytes: STX, two ids, LEN,
			// message, checksum.
			frame = new byte[(header[3] & 0xFF) + 5];
			System.arraycopy(header, 0, frame, 0, 4);
			in.readFully(frame, 4, frame.length - 4);
		}
		finally {
			socket.setSoTimeout(timeout);
		}
		return frame;
	}

	public void close() throws IOException {
		service.stopService();
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		// Logging is set up here only when nothing has configured it before.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
		String address = (args.length > 0) ? args[0] : "127.0.0.1";
		MTServiceProxy proxy = new MTServiceProxy();
		PluginHost host = new PluginHost(address, proxy);
		SwingUtilities.invokeAndWait(() -> {
			HMP1801_95 panel = new HMP1801_95();
			panel.setProxy(proxy);
			JFrame frame = new JFrame("HMP-1801 on " + address);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); // the service's timers are no daemons
			frame.getContentPane().add(panel);
			frame.setSize(1000, 760);
			frame.setVisible(true);
		});
		try {
			// Runs until the connection fails. The exit then ends the window and the service with
			// it.
			while (true) {
				host.exchange();
			}
		}
		catch (IOException e) {
			log.error("Connection with the card lost", e);
			System.exit(1);
		}
	}
}
