package com.mivorio.dev603083.app689611;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP. The transfer goes into a ".part" file beside the target,
 * which takes the target's name only once complete, so a failed or cancelled transfer leaves no
 * partial file behind.
 */
public final class HttpDownloader {
	private static final int TIMEOUT = 30000;

	public interface ProgressListener {
		/** How many bytes go between two onProgress calls. */
		int getChunkSize();

		/** The length that the server gives, 0 when it gives none. */
		void setTotalBytes(long totalBytes);

		/** Returns true to cancel the transfer. */
		boolean onProgress(long progressBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Throws an IOException with a readable message when the server can't be reached, answers with
	 * a status outside 2xx or sends one of the unacceptable content types. Returns quietly when the
	 * listener cancels.
	 */
	public static void download(String fromUri, File file, String accept, Collection<String> unacceptable, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		File partFile = new File(file.getPath() + ".part");
		boolean complete = false;
		try {
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptable != null) {
				String mimeType = contentType.split(";")[0].trim();
				for (String type : unacceptable) {
					if (type.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
					}
				}
			}
			listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes - reported >= listener.getChunkSize()) {
						reported = bytes;
						if (listener.onProgress(bytes)) {
							return;
						}
					}
				}
				if (reported != bytes && listener.onProgress(bytes)) {
					return;
				}
			}
			if (file.exists() && !file.delete() || !partFile.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
			complete = true;
		} finally {
			connection.disconnect();
			if (!complete) {
				partFile.delete();
			}
		}
	}
}
