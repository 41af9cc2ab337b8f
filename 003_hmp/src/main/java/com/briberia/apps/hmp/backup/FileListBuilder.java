/*
 * Lists file names in a card directory over FTP. Each call takes a client from the shared card,
 * changes into the requested directory relative to the login directory if one is given, lists it
 * and releases the client.
 */
package com.briberia.apps.hmp.backup;

import com.enterprisedt.net.ftp.FTPClient;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.data.DataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Facility to list a remote directory of the card over FTP.
 *
 */
public class FileListBuilder {

	private DataManager dataMgr;

	private Card card;

	public FileListBuilder(){

		dataMgr = DataManager.getInstance();
		card = dataMgr.getCard();

	}

	public List<String> getVideoDirectory() throws Exception{

		return listDirectory("video");

	}

	public List<String> getAudioDirectory() throws Exception{

		return listDirectory("audio");

	}
	
	public List<String> getMediaDirectory() throws Exception{
		
		return listDirectory();
		
	}
	
	private List<String> listDirectory() throws Exception{
		
		return listDirectory(null);
		
	}
	
	/**
	 * The client is released in finally even when chdir or dir fails; a null directory lists the
	 * login directory, which is what getMediaDirectory uses.
	 */
	private List<String> listDirectory(String directory) throws Exception {

		FTPClient ftp = card.getFTPClient(0);
		String[] list;
		try {
			if(directory != null)
				ftp.chdir(directory);
			list = ftp.dir();
		} finally {
			card.releaseFTPClient(ftp);
		}

		List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.length; i++)
			result.add(list[i]);

		return result;

	}

}
