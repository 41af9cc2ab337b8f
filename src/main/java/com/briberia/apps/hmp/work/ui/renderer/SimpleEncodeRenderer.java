/*
 * Renders each Work as a ProgressPanel row. An AbstractEncodeWork shows its file name, the full
 * path as a tooltip, an optional grey status line with elapsed time and ETA, and a progress bar.
 * Any other work shows only its toString text. Elapsed time goes through calcHMS, which reads
 * milliseconds, and the ETA through getTimeToString, which reads seconds, so the two times are
 * formatted in different styles.
 */
package com.briberia.apps.hmp.work.ui.renderer;

import com.briberia.apps.hmp.work.encode.video.AbstractEncodeWork;
import com.briberia.apps.hmp.work.model.Work;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

public class SimpleEncodeRenderer implements WorkRenderer {

	private static final Logger log = Logger.getLogger(SimpleEncodeRenderer.class);
	
	final Border inner = new EmptyBorder(2, 2, 2, 2);
	final Border outer = new LineBorder(Color.GRAY, 1);
	final Border combo = BorderFactory.createCompoundBorder(outer, inner);

	public final Color ODD = new Color(244, 244, 244);
	public final Color EVEN = new Color(255, 255, 255);
	public final Color SELECTED = new Color(233, 233, 255);
	
	private static final int BORDER = 2;
	
	private String name = "Simple Work Renderer";	

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Component getListCellRendererComponent(JList list, 
			                                      Object value, 
			                                      int index,
												  boolean isSelected, 
												  boolean cellHasFocus) {
		
		ProgressPanel p = new ProgressPanel();
		
		Work work;
		
		JLabel workName = new JLabel("Unknown work unit!");
		JLabel statusMesasge = new JLabel("");
		long elapsed = 0l;
		long mins = 0l;
		
		/*
		 * The renderer will get the Work
		 */
		work = (Work)value;
		
		log.debug("Work = " + work);

		p.setOpaque(true);
		p.setLayout(new FlowLayout(FlowLayout.LEADING));
		
		// For a null value the label keeps "Unknown work unit!" and working stays false, so no bar
		// is painted.
		if (work != null) {	
			p.setWorking(work.isWorking());

			if (work instanceof AbstractEncodeWork) {
				AbstractEncodeWork encodeWork = (AbstractEncodeWork)work;
				workName.setText(getFileName(encodeWork.getFilename()));
				workName.setToolTipText(encodeWork.getFilename());
				// Without a status message the status label stays empty and no times are shown.
				if (encodeWork.getStatusMessage() != null) {
					StringBuilder sb = new StringBuilder();
					
					// Example: status "Encoding", elapsed 65000 ms and ETA 45 s give "- Encoding
					// [Elapsed: 01m 05s, ETA: 45s]".
					sb.append("- ")
					  .append(encodeWork.getStatusMessage())
					  .append("  [Elapsed: ")
					  .append(calcHMS(encodeWork.getElapsedTime()))
					  .append(", ETA: ")
					  .append(getTimeToString(encodeWork.getETA()))
					  .append(']');
					  
					statusMesasge.setText(sb.toString());
					statusMesasge.setForeground(Color.GRAY);					
				}
				long max = encodeWork.getMaxProgress();
				// ProgressPanel does the division and gives 0 when max is 0.
				p.setProgress(encodeWork.getProgress(), max);
			} else {
				/*
				 * Not a specialized work, so just show its name
				 */
				workName.setText(work.toString());
			}
		}
		
		/*
		 * Add the work name to the panel
		 */
		p.add(workName);
		
		/*
		 * Now add the optional status message
		 */
		p.add(statusMesasge);

		if (isSelected) {
			p.setBackground(SELECTED);
			p.setBorder(combo);

		} else {
			p.setBorder(inner);

			if ((index % 2) == 0)
				p.setBackground(EVEN);
			else
				p.setBackground(ODD);
		}

		return p;
	}
	
	private String getFileName(String longlyFilename) {

		String result = "Unknown filename!";
		// A null path yields the placeholder; otherwise the result is the text after the last
		// platform separator, or the whole string if there is no separator.
		if (longlyFilename != null) {
			result = longlyFilename;
			int pos = longlyFilename.lastIndexOf(File.separator);
			if (pos >= 0) result = longlyFilename.substring(pos + 1);
		}

		return result;
	}

	/*
	 * Formats a duration in milliseconds as hours, minutes and seconds.
	 */
	private static String calcHMS(long milliseconds) {
		
		// Converts to whole seconds: leftover milliseconds are dropped, and the quotient is
		// narrowed to int.
		return calcHMS((int)(milliseconds / 1000l));
	}
	
	/**
	 * Minutes are always shown when hours are, so 3605 s gives " 1h 00m 05s" while 5 s gives
	 * "05s".
	 */
	private static String calcHMS(int seconds) {
		
		StringBuilder sb = new StringBuilder();
		
		int h = seconds / 3600;
		int rem = seconds - (h * 3600);
		int mn = rem / 60;
		int s = rem - (mn * 60);
		
		if (h > 0) sb.append(String.format("%2dh ", h));
		// The non-short-circuit | on two booleans gives the same result as ||.
		if (h > 0 | mn > 0) sb.append(String.format("%02dm ", mn));
		sb.append(String.format("%02ds", s));
		
		return sb.toString();
	}	
	
	/*
	 * Formats a duration in seconds as hours, minutes and seconds.
	 */	
	public static String getTimeToString(long seconds) {
		// Unlike calcHMS, zero minutes are skipped even when hours are shown: 3605 gives " 1h
		// 05s", and 3725 gives " 1h 02m 05s".
		StringBuilder sb = new StringBuilder();
		
		// The cast binds to seconds before the division, so the long is narrowed to int first.
		int h = (int)seconds / 3600; 

		int rem = (int)seconds % 3600;
		int mn = rem / 60;
		int s = (int)seconds % 60;

		if (h > 0) {
			sb.append(String.format("%2dh", h));
		}

		if (mn > 0) {
			if (sb.length() > 0)
				sb.append(String.format(" %02dm", mn));				
			else
				sb.append(String.format("%2dm ", mn));
		}

		if (sb.length() > 0)
			sb.append(String.format(" %02ds", s));			
		else
			sb.append(String.format("%2ds", s));
		
		return sb.toString();
	}		

}
