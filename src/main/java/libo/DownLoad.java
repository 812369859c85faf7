package libo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import unnamed.Static;

/**
 * One download: fetches info.url into info.savePath + info.name, resuming from info.downloaded
 * when the server answers ranges. The manager pauses it with paused and an interrupt, restarts it
 * with cancelled and restart, and stops it with cancel.
 */
public class DownLoad extends Thread {
	/** The backup file of the suite's record stores. */
	static String path;

	/** The folder new downloads are saved to. */
	static String savepath;

	DownLoadInfo info;

	/** Bytes read in the last second. */
	long bytesRead;

	boolean paused;

	boolean cancelled;

	boolean restart;

	/** A new download, named from its address and listed at once. */
	DownLoad(String url) {
		info = new DownLoadInfo();
		info.url = url;
		info.savePath = savepath;
		// The name is the text after the last '/', cut at any '?': "a/f.jar?x=1" gives "f.jar". An
		// address ending in '/' gives an empty name.
		String name = url.substring(url.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		info.name = query < 0 ? name : name.substring(0, query);
		DownLoadView.addDownload(this);
	}

	/** An unfinished download from the store; the manager lists it until the user starts it. */
	DownLoad(DownLoadInfo info) {
		this.info = info;
		info.status = "T\u1ea1m d\u1eebng";
		progress();
	}

	/** Stops the download and drops it from the manager. */
	void cancel() {
		// Both flags are set before the interrupt, so the woken thread finds cancelled and
		// returns, and does not start the file over.
		cancelled = true;
		restart = false;
		interrupt();
		DownLoadView.removeDownload(this);
		MIDlet.saveDownloads();
	}

	/** Deletes the file saved for info. */
	static void deleteFile(DownLoadInfo info) {
		try {
			FileConnection fc = (FileConnection) Connector.open(info.savePath + info.name);
			if (fc.exists())
				fc.delete();
			fc.close();
		} catch (Exception e) {
		}
	}

	private void progress() {
		// The long cast keeps the product from overflowing: as an int, downloaded * 100 overflows
		// past about 21 MB (2^31 / 100 = 21,474,836 bytes). While size is unknown, completed keeps
		// its last value.
		if (info.size > 0)
			info.completed = (long) info.downloaded * 100 / info.size + "%";
	}

	private void status(String status) {
		info.status = status;
		DownLoadView.refreshPanel();
	}

	public void run() {
		// The name is confirmed once, on the first answer; a resumed file keeps its name.
		boolean named = info.downloaded > 0;
		while (true) {
			// Restart is checked before cancelled because a restart comes with cancelled set. It
			// deletes the file, starts the count at 0 and clears all three flags.
			if (restart) {
				restart = cancelled = paused = false;
				deleteFile(info);
				info.downloaded = 0;
				info.completed = "";
			} else if (cancelled) {
				return;
			}
			if (paused) {
				info.paused = true;
				MIDlet.saveDownloads();
				// The wait polls every 500 ms, and an interrupt only ends one sleep. It ends when
				// paused is cleared or the download is cancelled.
				while (paused && !cancelled) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
					}
				}
				info.paused = false;
				// Goes back to the restart and cancel checks before connecting again.
				continue;
			}
			HttpConnection c = null;
			InputStream in = null;
			FileConnection fc = null;
			OutputStream out = null;
			try {
				status("\u0110ang k\u1ebft n\u1ed1i");
				c = (HttpConnection) Connector.open(info.url);
				String cookie = MIDlet.getCookie(c.getHost());
				info.cookie = cookie == null ? "" : cookie;
				if (info.cookie.length() > 0)
					c.setRequestProperty("Cookie", info.cookie);
				// Asks only for the rest of the file: after 5000 bytes the header is
				// "bytes=5000-".
				if (info.downloaded > 0)
					c.setRequestProperty("Range", "bytes=" + info.downloaded + "-");
				int code = c.getResponseCode();
				if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL)
					throw new IOException("HTTP " + code);
				info.resumable = code == HttpConnection.HTTP_PARTIAL
						|| "bytes".equals(c.getHeaderField("Accept-Ranges"));
				// A whole answer to a range request starts the file over.
				if (code == HttpConnection.HTTP_OK)
					info.downloaded = 0;
				// With a 206 answer the length is only the rest, so the bytes already saved are
				// added: 3000 more after 5000 gives 8000. An unknown length (-1) gives 0. After a
				// 200, downloaded is 0, so the size is the length.
				long length = c.getLength();
				info.size = length < 0 ? 0 : (int) length + info.downloaded;
				if (!named) {
					named = true;
					String disposition = c.getHeaderField("Content-Disposition");
					int at = disposition == null ? -1 : disposition.indexOf("filename=");
					if (at >= 0) {
						String name = disposition.substring(at + 9);
						// The name runs from "filename=" (9 characters) up to any ';'.
						if (name.indexOf(';') >= 0)
							name = name.substring(0, name.indexOf(';'));
						// Quotes are taken off only when both ends are quoted, so a lone '"' stays
						// in the name.
						if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1)
							name = name.substring(1, name.length() - 1);
						info.name = name;
					}
					// The manager interrupts this thread once the user confirms the name.
					DownLoadView.showRenameBox(this);
					try {
						while (true)
							sleep(60000);
					} catch (InterruptedException e) {
					}
					// This continue still runs the finally block, so the connection is closed
					// before the next pass.
					if (cancelled || paused)
						continue;
				}
				fc = (FileConnection) Connector.open(info.savePath + info.name);
				// A file that already exists is emptied only when starting from 0, so old bytes
				// past the new end cannot stay. Otherwise writing goes on from downloaded.
				if (!fc.exists())
					fc.create();
				else if (info.downloaded == 0)
					fc.truncate(0);
				out = fc.openOutputStream(info.downloaded);
				in = c.openInputStream();
				status("\u0110ang t\u1ea3i v\u1ec1");
				MIDlet.saveDownloads();
				byte[] buffer = new byte[1024];
				long second = System.currentTimeMillis();
				int inSecond = 0;
				int read;
				// Pause and cancel are checked between reads of up to 1024 bytes.
				while (!paused && !cancelled && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					info.downloaded += read;
					inSecond += read;
					// bytesRead is updated about once a second with the bytes read since the last
					// mark: 37 full reads give 37888.
					if (System.currentTimeMillis() - second >= 1000) {
						bytesRead = inSecond;
						inSecond = 0;
						second = System.currentTimeMillis();
					}
					progress();
					DownLoadView.refreshPanel();
				}
				bytesRead = 0;
				if (paused)
					status("T\u1ea1m d\u1eebng");
				else if (!cancelled)
					info.finished = true;
			} catch (Exception e) {
				// A failed download waits as paused; resuming it tries again.
				bytesRead = 0;
				// A failure sets paused, so the next pass waits in the pause loop instead of
				// reconnecting at once.
				paused = true;
				status("L\u1ed7i: " + e.getMessage());
			} finally {
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
					if (fc != null)
						fc.close();
					if (c != null)
						c.close();
				} catch (IOException e) {
				}
			}
			// Listed as finished once the file is closed.
			if (info.finished) {
				// The size becomes the bytes actually saved, since the server may not have given a
				// length.
				info.size = info.downloaded;
				info.completed = "100%";
				status("Ho\u00e0n th\u00e0nh");
				DownLoadView.removeDownload(this);
				DownLoadView.addInfo(info);
				MIDlet.saveDownloads();
				return;
			}
		}
	}

	static {
		// 10 must match the case for DownLoad in both switches of unnamed.Static.
		Static.regClass(10);
		cinitclone();
	}

	public static void cinitclone() {
	}

	public static void clears() {
		path = null;
		savepath = null;
	}
}
