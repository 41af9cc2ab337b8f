/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Superclass of a card service. Besides what the plug-in calls, it has a few public methods through which a
 * program can play the host: set the card data and firmware version, start the service, take the commands to send
 * to the card, hand it the card's replies, tell it all data has arrived, pass it parameter requests, listen to the
 * parameters it publishes, and stop it.
 */
package com.briberia.densite.core.services;

import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.icontrol.service.LedStatusAlarm;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.PersistentData;
import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.alarm.DensiteGPISupportedAlarm;
import com.briberia.icontrol.service.alarm.LEDConfigSupportedAlarm;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jini.core.entry.Entry;
import net.jini.lookup.JoinManager;
import net.jini.lookup.entry.Comment;
import net.jini.lookup.entry.Name;
import net.jini.lookup.entry.ServiceInfo;

import org.apache.log4j.Logger;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class MTDensiteCardService2 {
	private static final Logger log = Logger.getLogger(MTDensiteCardService2.class);

	protected DensiteCardData data = new DensiteCardData();
	/** parameter descriptions (getParamInfos()) and other service objects, by key */
	protected ParamTable parameters = new ParamTable();
	/** parameters changed since the last notification; notifyProxy() publishes and clears them */
	protected Hashtable ServiceStateTable = new Hashtable();
	protected List alarmCommandList = new ArrayList();
	protected ServiceAlarmGroup alarmGrp;
	protected LedStatusAlarm cardLedAlarm;
	protected Map<String, ServiceAlarm2> mapAccessAlarms = new HashMap<String, ServiceAlarm2>();
	protected boolean allDataReady;
	protected boolean canProcessUpdate = true;
	protected Entry[] entrys;
	/** no lookup service here: stays null */
	protected JoinManager joinManager;
	protected long lastLoadTime;
	protected int majorVersion;
	protected int middleVersion;

	private String firmwareVersion;
	private final List<MTDensiteCommand> pendingCommands = new ArrayList<MTDensiteCommand>();
	private final List<Consumer<Map<String, Object>>> stateListeners = new CopyOnWriteArrayList<Consumer<Map<String, Object>>>();

	// ---- hooks of the card service

	protected abstract HashMap<String, MTParameter> getParamInfos();

	protected abstract MTDensiteCommand[] getInitializationCommands();

	/** The opcode of the reply that completes a command sent with the given opcode, or -1 for the default. */
	protected abstract int getReceptionOpcode(int opcode);

	/** Handles a reply of the card; exMap receives the parameters it changes. */
	protected abstract boolean messageReceived(MTDensiteCommand message, Map exMap);

	protected abstract Entry[] getEntries();

	protected abstract void doExtraInit();

	protected abstract Set<String> getAlarmSet();

	protected abstract void setLedLevel(LEDConfigSupportedAlarm alarm, byte level);

	protected abstract void setParam(Object paramID, String type, Object value);

	protected abstract Class<?>[] getSpecificCodebaseClasses();

	protected abstract void processTCAlarm();

	protected abstract void processSPGRefStatuses(Map<String, MTParameter> exMap);

	protected void processPostInit() {
		log.debug("processPostInit");
	}

	protected void stopCommand() {
		synchronized (pendingCommands) {
			pendingCommands.clear();
		}
		log.info("service of " + data.token + " stopped");
	}

	protected boolean writeServiceAttributes(PersistentData state) {
		return true;
	}

	// ---- what the host does for the service

	/** Publishes the parameter descriptions and queues the initialization commands. */
	protected void init() {
		HashMap<String, MTParameter> infos = getParamInfos();
		parameters.putAll(infos);
		synchronized (ServiceStateTable) {
			ServiceStateTable.putAll(infos);
		}
		for (MTDensiteCommand cmd : getInitializationCommands()) {
			setCommand(cmd, cmd.toString());
		}
		notifyProxy();
	}

	/** Reads majorVersion and middleVersion from the firmware version ("5.1.0"); 0 when unknown. */
	protected void parseVersion() {
		majorVersion = 0;
		middleVersion = 0;
		if (firmwareVersion == null) {
			return;
		}
		String[] parts = firmwareVersion.trim().split("\\.");
		try {
			majorVersion = Integer.parseInt(parts[0]);
			if (parts.length > 1) {
				middleVersion = Integer.parseInt(parts[1]);
			}
		}
		catch (NumberFormatException e) {
			log.warn("parseVersion - not a version: " + firmwareVersion);
		}
	}

	protected void setThreadCodebase() {
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
	}

	protected void createServiceAlarmHandler() {
		log.debug("createServiceAlarmHandler");
	}

	protected void initServiceAlarmHandler(String token, ServiceAlarmGroup group) {
		log.debug("initServiceAlarmHandler - " + token + ": " + group);
	}

	protected ServiceInfo createServiceInfo(String name, String model, String hardwareVersion, String partNumber,
			String softwareVersion) {
		return new ServiceInfo(name, null, null, softwareVersion + " (hardware " + hardwareVersion + ")", model, partNumber);
	}

	protected Entry[] createEntries(String name, String comment, String shortName, ServiceInfo info, String serviceUI,
			Class<?> keys) {
		log.info("service " + name + " (" + shortName + "): panel " + serviceUI + ", keys " + keys.getName());
		return new Entry[] { new Name(name), new Comment(comment), info };
	}

	/** A command whose opcode is the first two bytes of msg (big-endian). */
	protected MTDensiteCommand createCommand(byte[] msg, int timeout) {
		return new MTDensiteCommand(((msg[0] & 0xff) << 8) | (msg[1] & 0xff), msg, timeout);
	}

	protected void setCommand(MTDensiteCommand cmd, String key) {
		log.debug("setCommand - " + key + ": " + cmd);
		synchronized (pendingCommands) {
			pendingCommands.add(cmd);
		}
	}

	/** Queues msg (opcode bytes included) as a command with the given opcode; removeOption is not used here. */
	protected void setCommand(int opcode, byte[] msg, String key, boolean removeOption) {
		setCommand(new MTDensiteCommand(opcode, msg, 10), key);
	}

	/** Puts the method methodName(params) of the service, private ones included, into handlers under key. */
	protected void registerHandler(Map<String, Method> handlers, String key, String methodName, Class[] params) {
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(methodName, params);
				m.setAccessible(true);
				handlers.put(key, m);
				return;
			}
			catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		log.error("registerHandler - no method " + methodName + " for " + key);
	}

	/** Publishes the changed parameters (ServiceStateTable) to the listeners and clears them. */
	protected void notifyProxy() {
		Map<String, Object> changes;
		synchronized (ServiceStateTable) {
			changes = new HashMap<String, Object>(ServiceStateTable);
			ServiceStateTable.clear();
		}
		if (changes.isEmpty()) {
			return;
		}
		for (Consumer<Map<String, Object>> l : stateListeners) {
			l.accept(changes);
		}
	}

	protected void notifyProxyListeners() {
		notifyProxy();
	}

	protected int checkRange(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/** Puts the description name, enabled or disabled, into map. */
	protected void changeParameterInfo(Map map, String name, boolean enabled, String providerName) {
		MTParameter p = parameters.get(name);
		if (p != null) {
			p.setEnabled(enabled);
			map.put(name, p);
		}
	}

	// alarms: a null alarm is one the service did not create for this firmware and is ignored

	protected void dispatchAlarm(ServiceAlarm2 alarm, int status) {
		dispatchAlarm(alarm, status, null, System.currentTimeMillis());
	}

	protected void dispatchAlarm(ServiceAlarm2 alarm, String text) {
		dispatchAlarm(alarm, -1, text, System.currentTimeMillis());
	}

	protected void dispatchAlarm(ServiceAlarm2 alarm, int status, String text) {
		dispatchAlarm(alarm, status, text, System.currentTimeMillis());
	}

	protected void dispatchAlarm(ServiceAlarm2 alarm, int status, long timeStamp) {
		dispatchAlarm(alarm, status, null, timeStamp);
	}

	protected void dispatchAlarm(ServiceAlarm2 alarm, String text, long timeStamp) {
		dispatchAlarm(alarm, -1, text, timeStamp);
	}

	private void dispatchAlarm(ServiceAlarm2 alarm, int status, String text, long timeStamp) {
		if (alarm == null) {
			return;
		}
		if (status != -1) {
			alarm.setStatus(status);
		}
		if (text != null) {
			alarm.setText(text);
		}
		alarm.setTimeStamp(timeStamp);
		log.debug("alarm " + alarm);
	}

	/** Records the LED level the card reports for alarm and adds the alarm to the changed ones. */
	protected void checkAlarmConfig(DensiteGPISupportedAlarm alarm, int ledLevel, List changed) {
		alarm.setLEDLevel((byte) ledLevel);
		changed.add(alarm);
	}

	/** The stand-in card reports its LED state with the host's values. */
	protected int getLedNativeValue(int cardValue) {
		return cardValue;
	}

	/** Records the card LED state and publishes it under the alarm's key. */
	protected void checkLedAlarm(LedStatusAlarm alarm, int value, Map exMap) {
		alarm.setStatus(value);
		exMap.put(alarm.getKey(), new MTParameter(Integer.valueOf(value), 1, true, 1));
	}

	// ---- for a program playing the host

	public void setCardData(String token, int slot) {
		data.token = token;
		data.slot = slot;
	}

	public void setFirmwareVersion(String version) {
		firmwareVersion = version;
	}

	/** Starts the service: doExtraInit(), which ends in init(). */
	public void startService() {
		doExtraInit();
	}

	/** Takes (and removes) the commands queued for the card, in order. */
	public List<MTDensiteCommand> takePendingCommands() {
		synchronized (pendingCommands) {
			List<MTDensiteCommand> list = new ArrayList<MTDensiteCommand>(pendingCommands);
			pendingCommands.clear();
			return list;
		}
	}

	public int replyOpcode(int sentOpcode) {
		return getReceptionOpcode(sentOpcode);
	}

	/** Hands a reply of the card (payload without opcode) to the service and publishes what it changed. */
	public synchronized boolean receiveMessage(MTDensiteCommand reply) {
		Map<String, MTParameter> exMap = new HashMap<String, MTParameter>();
		boolean handled = messageReceived(reply, exMap);
		synchronized (ServiceStateTable) {
			ServiceStateTable.putAll(exMap);
		}
		notifyProxy();
		return handled;
	}

	/** Tells the service that the replies to its initialization commands have arrived. */
	public synchronized void allDataArrived() {
		allDataReady = true;
		processPostInit();
		notifyProxy();
	}

	/** A parameter request ("SET", "INC", "DEC") from a panel or a remote client. */
	public synchronized void setParameter(Object paramID, String type, Object value) {
		setParam(paramID, type, value);
		notifyProxy();
	}

	public void stopService() {
		stopCommand();
	}

	/** Receives every batch of parameters the service publishes. */
	public void addStateListener(Consumer<Map<String, Object>> listener) {
		stateListeners.add(listener);
	}
}
