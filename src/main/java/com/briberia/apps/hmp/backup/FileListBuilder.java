/*
 * Lists file names on the connected card over FTP, either in its current directory or in its video
 * or audio subdirectory, and returns them as a new modifiable list.
 */
package com.briberia.apps.hmp.backup;

import com.enterprisedt.net.ftp.FTPClient;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.DataManager;

import java.util.ArrayList;
import java.util.List;

public class FileListBuilder
{
	private DataManager dataMgr = DataManager.getInstance();

	public List<String> getVideoDirectory()
			throws Exception
	{
		return listDirectory("video");
	}

	public List<String> getAudioDirectory()
			throws Exception
	{
		return listDirectory("audio");
	}

	public List<String> getMediaDirectory()
			throws Exception
	{
		return listDirectory();
	}

	private List<String> listDirectory()
			throws Exception
	{
		return listDirectory(null);
	}

	private List<String> listDirectory(String directory)
			throws Exception
	{
		List<String> fileNames;

		// Borrows FTP client 0 from the current card. The finally block returns it even when chdir
		// or dir throws, and the exception then propagates to the caller.
		FTPClient ftp = getCard().getFTPClient(0);

		String[] list;
		try
		{
			// Change current directory
			if ( directory != null )
				ftp.chdir(directory);

			// Get list of files
			list = ftp.dir();
		}
		finally
		{
			getCard().releaseFTPClient(ftp);
		}

		fileNames = new ArrayList<String>();
		for ( int i = 0; i < list.length; i++ )
		{
			fileNames.add(list[i]);
		}

		return fileNames;
	}

	private Card getCard()
	{
		return ConnectionManager.getInstance().getCard();
	}
}
