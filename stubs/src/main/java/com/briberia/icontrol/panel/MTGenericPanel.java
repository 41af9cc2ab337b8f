/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Superclass of a card panel: builds beans bound to the service's parameters and hands them what the service
 * publishes. A program playing the host gives the panel its proxy with setProxy(...), which builds the panel
 * (initComponents()); the first parameters then go through notifyAllDataArrived(), later ones through
 * notifyUpdateDataArrived(), on the Swing event thread.
 */
package com.briberia.icontrol.panel;

import com.briberia.icontrol.beans.MTBChoice;
import com.briberia.icontrol.beans.MTBean;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTButtonChoice;
import com.briberia.icontrol.beans.MTCheckBox;
import com.briberia.icontrol.beans.MTColorBoxStatus;
import com.briberia.icontrol.beans.MTComboBox;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.beans.MTSliderH;
import com.briberia.icontrol.beans.MTStatusLabel;
import com.briberia.icontrol.beans.MTText;
import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.service.MTServiceProxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public abstract class MTGenericPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MTGenericPanel.class);

	/** A titled group of beans. */
	public static class InsetBorderedPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		public TitledBorder border;

		public InsetBorderedPanel(String title) {
			border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title, TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, MTBeanConstants.fnt10);
			setBorder(border);
		}
	}

	/** true when the host runs without streaming (system property icontrol.solo) */
	protected static boolean isSolo = Boolean.getBoolean("icontrol.solo");

	protected MTServiceProxy proxy;
	/** everything that takes the published parameters */
	protected List<ProxyProcessor> components = new ArrayList<ProxyProcessor>();

	private final Consumer<Map<String, Object>> proxyListener = this::parametersArrived;
	private Map<String, Object> lastChanges;
	private boolean allDataArrived;
	private boolean removed;

	/** Builds the panel's content. */
	protected abstract void initComponents();

	/** Connects the panel to its service, builds it and shows the parameters published so far. */
	public void setProxy(MTServiceProxy proxy) {
		this.proxy = proxy;
		initComponents();
		proxy.addListener(proxyListener);
		Map<String, Object> all = proxy.getParameters();
		if (!all.isEmpty()) {
			parametersArrived(all);
		}
	}

	public MTServiceProxy getProxy() {
		return proxy;
	}

	/** A request for the service: type is "SET", "INC" or "DEC". */
	protected void setParameter(String paramID, String type, Object value) throws Exception {
		proxy.setParameter(paramID, type, value);
	}

	private void parametersArrived(Map<String, Object> changes) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> parametersArrived(changes));
			return;
		}
		if (removed) {
			return;
		}
		lastChanges = changes;
		if (!allDataArrived) {
			allDataArrived = true;
			notifyAllDataArrived();
		}
		else {
			notifyUpdateDataArrived();
		}
	}

	/** Hands every parameter published so far to the components. */
	protected void notifyAllDataArrived() {
		dispatch(proxy.getParameters());
	}

	/** Hands the parameters that just arrived to the components. */
	protected void notifyUpdateDataArrived() {
		dispatch(lastChanges);
	}

	/** Descriptions (*_INFO) first, then the values. */
	private void dispatch(Map<String, Object> params) {
		List<ProxyProcessor> targets = new ArrayList<ProxyProcessor>(components);
		for (int pass = 0; pass < 2; pass++) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (e.getKey().endsWith("_INFO") == (pass == 0)) {
					for (ProxyProcessor c : targets) {
						try {
							c.processParameter(e.getKey(), e.getValue());
						}
						catch (RuntimeException ex) {
							log.error("dispatch - " + e.getKey() + " to " + c.getClass().getName(), ex);
						}
					}
				}
			}
		}
	}

	/** Disconnects the panel from its service. */
	public void removeConfigPanel() {
		removed = true;
		if (proxy != null) {
			proxy.removeListener(proxyListener);
		}
		components.clear();
	}

	protected JPanel createTab(JTabbedPane pane, String title, int rows, int cols) {
		JPanel p = new JPanel(new MTGridLayout(rows, cols));
		pane.addTab(title, p);
		return p;
	}

	/** A titled group with a rows x cols grid, placed in parent at (row, col) over height x width cells. */
	protected InsetBorderedPanel createGroupPane(JPanel parent, String title, int rows, int cols, int row, int col, int height,
			int width) {
		InsetBorderedPanel p = new InsetBorderedPanel(title);
		p.setLayout(new MTGridLayout(rows, cols));
		parent.add(p, new MTGridLayoutConstraint(row, col, height, width));
		return p;
	}

	/**
	 * A bean bound to paramID and its description paramIDInfo, placed in parent at (row, col) over height x width
	 * cells. beanType: 2 check box, 4 radio choice, 5 slider, 7 combo box, 9 text, 12 colour box, 18 buttons,
	 * anything else (0, 11) a status label.
	 */
	protected ProxyProcessor insertItem(JPanel parent, String paramID, String paramIDInfo, int row, int col, int height,
			int width, int beanType) {
		MTBean bean;
		switch (beanType) {
			case 2:
				bean = new MTCheckBox();
				break;
			case 4:
				bean = new MTBChoice();
				break;
			case 5:
				bean = new MTSliderH();
				break;
			case 7:
				bean = new MTComboBox();
				break;
			case 9:
				bean = new MTText();
				break;
			case 12:
				bean = new MTColorBoxStatus();
				break;
			case 18:
				bean = new MTButtonChoice();
				break;
			default:
				bean = new MTStatusLabel();
				break;
		}
		bean.setParamID(paramID);
		bean.setParamIDInfo(paramIDInfo);
		bean.setProxy(proxy);
		parent.add(bean, new MTGridLayoutConstraint(row, col, height, width));
		components.add(bean);
		try {
			bean.processParameter(paramIDInfo, proxy.getParameter(paramIDInfo));
			bean.processParameter(paramID, proxy.getParameter(paramID));
		}
		catch (RemoteException e) {
			log.error("insertItem - " + paramID, e);
		}
		return bean;
	}
}
