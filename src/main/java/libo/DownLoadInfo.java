package libo;

/**
 * The record of one download, as the download manager shows it and MIDlet.saveDownloads stores it.
 */
public class DownLoadInfo {
	/** Address. */
	String url;
	/** File name inside savePath. */
	String name;
	/** Folder the file is saved to, ending in "/". */
	String savePath;
	/** Cookie sent for the address's host; never null, so it can be stored. */
	String cookie = "";
	/** Total size in bytes, 0 or less while unknown. */
	int size;
	/** Bytes saved so far. */
	int downloaded;
	/** Whether the server answers a range request. */
	boolean resumable;
	/** What the download is doing now. */
	String status = "";
	/** Share of the file saved, in percent; empty while unknown. */
	String completed = "";
	/**
	 * Set while run waits in its pause loop, and stored with the rest of the record.
	 */
	boolean paused;
	/**
	 * Set only when the whole answer was read with no pause and no cancel.
	 */
	boolean finished;
}
