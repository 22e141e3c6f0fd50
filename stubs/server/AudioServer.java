/*
 * Stand-in for the playlist's outside audio server, which can't be had here: a live stream
 * server with SHOUTcast-v1-style statistics and a plain file host.
 *
 * Run from the project root:  java stubs/server/AudioServer.java [port] [audio file]
 * (or -Dport=N -Daudio.file=PATH -Dmax.listeners=N; defaults 8765, stubs/server/tone.wav, 32).
 * It listens on localhost only and serves:
 *   /<file name>  the WAV file (tone.wav by default) as a download,
 *   /stream       the same audio as an endless live stream, paced in real time,
 *   /7.html       statistics "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 *                 BITRATE,SONGTITLE" inside <html><body>..</body></html>, with the song title being
 *                 the served file's name.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The stand-in audio server.
 */
public class AudioServer {

	/** The served file's bytes. */
	private final byte[] file;

	/** The served file's name, also the song title. */
	private final String name;

	/** Offset and length of the WAV data chunk. */
	private final int dataStart, dataLength;

	/** Bytes per second and per sample frame of the audio. */
	private final int byteRate, blockAlign;

	/** The most listeners allowed on the stream. */
	private final int maxListeners;

	/** Stream listeners now, and the most seen. */
	private int currentListeners, peakListeners;

	/** Connected stream clients per address. */
	private final Map<InetAddress, Integer> clients = new HashMap<>();

	/**
	 * Reads the WAV file and finds its format and data chunks.
	 */
	AudioServer(Path path, int maxListeners) throws IOException {
		file = Files.readAllBytes(path);
		name = path.getFileName().toString();
		this.maxListeners = maxListeners;
		ByteBuffer buffer = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		int rate = 0, align = 1;
		int pos = 12;
		while (pos + 8 <= file.length) {
			String id = new String(file, pos, 4, StandardCharsets.US_ASCII);
			int size = buffer.getInt(pos + 4);
			if (id.equals("fmt ")) {
				rate = buffer.getInt(pos + 16);
				align = buffer.getShort(pos + 20);
			} else if (id.equals("data")) {
				break;
			}
			pos += 8 + size + (size & 1);
		}
		if (rate == 0 || pos + 8 > file.length) {
			throw new IOException("not a WAV file: " + path);
		}
		byteRate = rate;
		blockAlign = align;
		dataStart = pos + 8;
		dataLength = Math.min(buffer.getInt(pos + 4), file.length - dataStart);
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8765"));
		Path path = Path.of(args.length > 1 ? args[1] : System.getProperty("audio.file", "stubs/server/tone.wav"));
		AudioServer server = new AudioServer(path, Integer.getInteger("max.listeners", 32));
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", server::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("Audio server on http://localhost:" + http.getAddress().getPort()
				+ "/ serving " + path + " at /" + server.name + ", /stream and /7.html");
	}

	/**
	 * Answers one request.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try (exchange) {
			if (path.equals("/" + name)) {
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length));
				boolean head = exchange.getRequestMethod().equals("HEAD");
				exchange.sendResponseHeaders(200, head ? -1 : file.length);
				if (!head) {
					exchange.getResponseBody().write(file);
				}
			} else if (path.equals("/7.html")) {
				String body;
				synchronized (this) {
					body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
							+ clients.size() + "," + (byteRate * 8 / 1000) + "," + name + "</body></html>";
				}
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			} else if (path.equals("/stream")) {
				stream(exchange);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		}
	}

	/**
	 * Sends the WAV header once (with an unbounded length), then the audio data over and over at
	 * its own pace while the client stays connected.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (this) {
			if (currentListeners >= maxListeners) {
				exchange.sendResponseHeaders(503, -1);
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			clients.merge(address, 1, Integer::sum);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
			exchange.getResponseHeaders().set("icy-name", name);
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] header = file.clone();
			ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(dataStart - 4, -1);
			out.write(header, 0, dataStart);
			int chunk = Math.max(1, byteRate / 10 / blockAlign) * blockAlign;
			int pos = 0;
			while (true) {
				int n = Math.min(chunk, dataLength - pos);
				out.write(file, dataStart + pos, n);
				out.flush();
				pos = (pos + n) % dataLength;
				Thread.sleep(n * 1000L / byteRate);
			}
		} catch (IOException | InterruptedException e) {
			// The client went away.
		} finally {
			synchronized (this) {
				currentListeners--;
				clients.computeIfPresent(address, (a, count) -> count > 1 ? count - 1 : null);
			}
		}
	}
}
