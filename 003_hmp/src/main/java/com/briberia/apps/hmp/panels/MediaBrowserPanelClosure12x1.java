/*
 * Runnable holding a MediaBrowserPanel$12 instance. It calls MediaBrowserPanel.access$21 with that
 * instance's panel and its tableVideo, then fires a "loadVideoEssences" change. Whatever the
 * outcome, it restores the default cursor and re-enables the playback and record buttons.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.tools.ErrorDialog;

import java.awt.Cursor;

class MediaBrowserPanelClosure12x1 implements Runnable {

    public void run(){
    	try {
    		MediaBrowserPanel.access$21(MediaBrowserPanel$12.access$0(outerThis), MediaBrowserPanel$12.access$0(outerThis).tableVideo);
	    	// The old and new values differ, so listeners receive the event instead of it being
	    	// skipped as no change.
	    	MediaBrowserPanel.access$15(MediaBrowserPanel$12.access$0(outerThis)).pcs.firePropertyChange("loadVideoEssences", "false", "true");
    	}
    	catch (Exception fnf){
    		// Any exception from the two calls above is shown in an error dialog instead of
    		// leaving run.
    		ErrorDialog.showErrorDialog(MediaBrowserPanel.access$16(MediaBrowserPanel$12.access$0(outerThis)), "I/O error", "An error has occured while deleting.", fnf) ;
    	}
    	finally{
    		// Runs on success and failure alike, so the cursor and both buttons never stay in
    		// their busy state.
    		MediaBrowserPanel$12.access$0(outerThis).setCursor( Cursor.getDefaultCursor() );
    		MediaBrowserPanel.access$16(MediaBrowserPanel$12.access$0(outerThis)).enablePlaybackButton(true);
    		MediaBrowserPanel.access$16(MediaBrowserPanel$12.access$0(outerThis)).enableRecordButton(true);
    	}
    }

	private final MediaBrowserPanel$12 outerThis;

	MediaBrowserPanelClosure12x1(MediaBrowserPanel$12 media_browser_panel) {
		outerThis = media_browser_panel;
	}
    
}
