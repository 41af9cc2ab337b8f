/*
 * Stand-in for the HMP-1801 card (a device this machine lacks): the card's FTP server, run with Apache FtpServer.
 * Written from the program's callers (comm.FTPManager, comm.Card, data.DataManager, backup.*)
 * and card-protocol.md §1.1-1.8.
 */
package standin.card;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.log4j.Logger;

/**
 * FTP on 127.0.0.1:21, passive mode on 127.0.0.1. One user, media, whose home is the folder that contains media/
 * and whose sessions start in /media, so that relative paths (video, *.clip) and absolute ones (/media/video/...)
 * name the same files. Write permission, no login limit per user or address, up to 200 logins, no anonymous login.
 * Each completed upload (STOR answered 226) is handed on as its local file.
 */
public class CardFtpServer {

	private static final Logger log = Logger.getLogger(CardFtpServer.class);

	public static final int PORT = 21;

	private static final String USER = "media";

	/** The password the program sends (comm.FTPManager.PASSWORD) */
	private static final String PASSWORD = System.getProperty("FTP_PASSWORD", "<ftp-password>");

	private static final int MAX_LOGINS = 200;

	/**
	 * @param home the folder that contains media/
	 * @param uploaded told of each completed upload, in the session's thread after the 226 reply
	 * @return the FTP server, not started
	 */
	public static FtpServer create(File home, final Consumer<File> uploaded) throws FtpException {
		FtpServerFactory serverFactory = new FtpServerFactory();

		DataConnectionConfigurationFactory dataFactory = new DataConnectionConfigurationFactory();
		dataFactory.setPassiveAddress("127.0.0.1");
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(PORT);
		listenerFactory.setDataConnectionConfiguration(dataFactory.createDataConnectionConfiguration());
		serverFactory.addListener("default", listenerFactory.createListener());

		ConnectionConfigFactory connectionFactory = new ConnectionConfigFactory();
		connectionFactory.setMaxLogins(MAX_LOGINS);
		connectionFactory.setAnonymousLoginEnabled(false);
		serverFactory.setConnectionConfig(connectionFactory.createConnectionConfig());

		PropertiesUserManagerFactory userFactory = new PropertiesUserManagerFactory();
		userFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = userFactory.createUserManager();
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Arrays.<Authority> asList(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
		userManager.save(user);
		serverFactory.setUserManager(userManager);

		final NativeFileSystemFactory nativeFactory = new NativeFileSystemFactory();
		serverFactory.setFileSystem(new FileSystemFactory() {
			public FileSystemView createFileSystemView(User u) throws FtpException {
				FileSystemView view = nativeFactory.createFileSystemView(u);
				view.changeWorkingDirectory("/media");
				return view;
			}
		});

		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("uploads", new DefaultFtplet() {
			@Override
			public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException {
				if ("STOR".equalsIgnoreCase(request.getCommand()) && reply.getCode() == FtpReply.REPLY_226_CLOSING_DATA_CONNECTION) {
					uploaded.accept((File) session.getFileSystemView().getFile(request.getArgument()).getPhysicalFile());
				}
				return FtpletResult.DEFAULT;
			}
		});
		serverFactory.setFtplets(ftplets);

		log.info("FTP on 127.0.0.1:" + PORT + ", user " + USER + ", home " + home.getAbsolutePath());
		return serverFactory.createServer();
	}
}
