package com.syneren.kalimosodo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from its server: the SHOUTcast v1 page /7.html of the stream's
 * host and port, whose body is
 * "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * Gives StreamMetadata.empty() when the server can't be reached or answers with something else.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

	/**
	 * The body of a statistics page; the song title may itself hold commas.
	 */
	private static final Pattern STATISTICS = Pattern.compile(
			"<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The most characters read from an answer; a statistics page is far shorter, and a server
	 * that answers with its audio stream must not be read for ever.
	 */
	private static final int MAX_LENGTH = 8192;

	/**
	 * Creates the task.
	 *
	 * @param callback The callback.
	 */
	public RemoteMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(urls[0]);
			URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// A SHOUTcast v1 server answers /7.html to browsers only; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return StreamMetadata.empty();
			}
			StringBuilder html = new StringBuilder();
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				char[] buffer = new char[1024];
				int n;
				while (html.length() < MAX_LENGTH && !isCancelled() && (n = reader.read(buffer)) != -1) {
					html.append(buffer, 0, n);
				}
			}
			Matcher matcher = STATISTICS.matcher(html);
			if (!matcher.find()) {
				return StreamMetadata.empty();
			}
			StreamMetadata metadata = new StreamMetadata(matcher.group(7));
			metadata.currentListeners = Integer.parseInt(matcher.group(1));
			metadata.status = Integer.parseInt(matcher.group(2));
			metadata.peakListeners = Integer.parseInt(matcher.group(3));
			metadata.maxListeners = Integer.parseInt(matcher.group(4));
			metadata.uniqueListeners = Integer.parseInt(matcher.group(5));
			metadata.bitrate = Integer.parseInt(matcher.group(6));
			return metadata;
		} catch (IOException | NumberFormatException e) {
			return StreamMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
