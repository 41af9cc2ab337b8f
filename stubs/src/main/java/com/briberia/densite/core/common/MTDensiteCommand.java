/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A Densite card command: its opcode and its bytes (for a command sent to the card: the whole message, opcode
 * bytes included; for a reply handed to the service: the payload after the opcode).
 */
package com.briberia.densite.core.common;

public class MTDensiteCommand {
	public int opcode;
	public byte[] message;
	/** time the host waits for the reply, in the unit the plug-in gives (it passes 10 or 20) */
	public int timeout;

	public MTDensiteCommand(int opcode, byte[] message, int timeout) {
		this.opcode = opcode;
		this.message = message;
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format("0x%04X", opcode));
		if (message != null) {
			sb.append(" [");
			for (int i = 0; i < message.length; i++) {
				sb.append(i == 0 ? "" : " ").append(String.format("%02X", message[i] & 0xff));
			}
			sb.append(']');
		}
		return sb.toString();
	}
}
