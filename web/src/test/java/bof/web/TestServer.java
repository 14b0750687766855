package bof.web;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import bof.sdk.ClientConnector;

/**
 * Starts the web application once per test run, as the README's command does: context /bioffice,
 * src/main/webapp, a repository in a new temporary folder.
 */
public class TestServer {

	private static String url;

	public static synchronized String url() throws Exception {
		if (url == null) {
			File repository = Files.createTempDirectory("galtanor-repository").toFile();
			System.setProperty("galtanor.repository", repository.getAbsolutePath());
			Server server = new Server(0);
			WebAppContext context = new WebAppContext("src/main/webapp", "/bioffice");
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			if (context.getUnavailableException() != null) {
				throw new IllegalStateException(context.getUnavailableException());
			}
			url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/bioffice";
		}
		return url;
	}

	/**
	 * A connection logged in as the administrator.
	 */
	public static ClientConnector admin() throws Exception {
		ClientConnector connector = new ClientConnector(url());
		if (!connector.open("admin", "admin")) {
			throw new IllegalStateException("admin login failed");
		}
		return connector;
	}
}
