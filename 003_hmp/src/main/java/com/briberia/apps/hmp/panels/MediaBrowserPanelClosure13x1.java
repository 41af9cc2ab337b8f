/*
 * Runnable holding a MediaBrowserPanel$13 instance. It calls MediaBrowserPanel.access$22 with that
 * instance's panel and its tableAudio, then fires a "loadAudioEssences" change. In every case it
 * restores the default cursor and re-enables the playback and record buttons.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.tools.ErrorDialog;

import java.awt.Cursor;

class MediaBrowserPanelClosure13x1 implements Runnable {
    public void run() {
    	try {
    		MediaBrowserPanel.access$22(MediaBrowserPanel$13.access$0(outerThis), MediaBrowserPanel$13.access$0(outerThis).tableAudio);
	    	// Distinct old and new values make sure listeners are notified rather than the change
	    	// being dropped as equal.
	    	MediaBrowserPanel.access$15(MediaBrowserPanel$13.access$0(outerThis)).pcs.firePropertyChange("loadAudioEssences", "false", "true");
    	}
    	catch (Exception fnf) {
    		// Exceptions are reported through an error dialog, so run never throws.
    		ErrorDialog.showErrorDialog(MediaBrowserPanel.access$16(MediaBrowserPanel$13.access$0(outerThis)), "I/O error", "An error has occured while deleting.", fnf) ;
    	}
    	finally{
    		// Runs after both success and failure, so the panel always leaves its busy state.
    		MediaBrowserPanel$13.access$0(outerThis).setCursor( Cursor.getDefaultCursor() );
    		MediaBrowserPanel.access$16(MediaBrowserPanel$13.access$0(outerThis)).enablePlaybackButton(true);
    		MediaBrowserPanel.access$16(MediaBrowserPanel$13.access$0(outerThis)).enableRecordButton(true);
    	}
    }

	MediaBrowserPanelClosure13x1(MediaBrowserPanel$13 _outerThis) {
		outerThis = _outerThis;
	}

	private final MediaBrowserPanel$13 outerThis;
}
