/*
 * Runs on its own thread after a capture or settings key press: it sleeps Canvas.wait
 * milliseconds, then either writes the captured image as a PNG file or opens the settings form.
 * encodePng streams RGBA rows through a ZStream, wraps the compressed bytes in chunks and patches
 * their CRCs in. run must create buffer and deflater before encodePng, which discards the
 * deflater, so one instance encodes once.
 */
package teldetec.microedition.lcdui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import unnamed.Static;

public final class ScreenshotSaver extends Thread {
	public static String outputPrefix;

	public static int quality;
	private Image image;

	private Canvas canvas;

	private int keyCode;

	ScreenshotSaver(Image image, Canvas canvas, int keyCode) {
		this.image = image;
		count = 0;
		this.keyCode = keyCode;
		this.canvas = canvas;
	}

	private final byte[] encodePng(Image img) {
		try {
			int width = img.getWidth();
			int height = img.getHeight();
			ByteArrayOutputStream bas = new ByteArrayOutputStream(2*1024);
			int transferData[] = new int[width];
			byte pingdata[] = new byte[32*1024];
			int indexrgb = 0;
			out = bas;
			deflater.state=new DeflateState();
			deflater.state.init(deflater, quality, 15);

			for (int y = 0; y < height; y++) {
				// Each row is filter byte 0 then 4 bytes per pixel, with ARGB reordered to R, G,
				// B, A; a 10-pixel row takes 41 bytes.
				pingdata[indexrgb++] = 0;
				img.getRGB(transferData, 0, width, 0, y, width, 1);
				// When the 32 KB buffer cannot take another row's pixels, its contents are
				// compressed and filling restarts at 0.
				if (pingdata.length - indexrgb < width * 4) {
					deflate(pingdata, 0, indexrgb);
					indexrgb = 0;
				}
				for (int i2 = 0; i2 < width; i2++) {
					pingdata[indexrgb++] = (byte) (transferData[i2] >> 16);
					pingdata[indexrgb++] = (byte) (transferData[i2] >> 8);
					pingdata[indexrgb++] = (byte) transferData[i2];
					pingdata[indexrgb++] = (byte) (transferData[i2] >> 24);
				}
			}

			if (indexrgb > 1) {
				deflate(pingdata, 0, indexrgb);
			}

			finish();
			bas.flush();

			if (deflater.state != null) {
				deflater.state.end();
				deflater.state=null;
			}
			deflater.nextIn=null;
			deflater.nextOut=null;
			deflater=null;
			System.gc();

			byte[] data = bas.toByteArray();

			bas.reset();
			DataOutputStream dos = new DataOutputStream(bas);

			// Offsets: length 13 at 8, chunk type at 12, body at 16-28 and a zero CRC slot at
			// 29-32. The data chunk then has its length at 33, its type at 37, its bytes from 41
			// and its CRC slot at 41 + size.
			dos.write(PNG_SIGNATURE);
			dos.writeInt(0x0D);
			dos.writeInt(1229472850);
			dos.writeInt(width);
			dos.writeInt(height);
			dos.writeByte(8);
			dos.writeInt(100663296);
			dos.writeInt(0);

			int size = data.length;
			dos.writeInt(size);
			dos.writeInt(1229209940);
			dos.write(data);

			dos.writeInt(0x0);
			dos.write(IEND_CHUNK);
			data = bas.toByteArray();
			// fill in the header chunk CRC
			int crc = crc32(data, 12, 17);
			data[29] = (byte) (crc>>24);
			data[30] = (byte) (crc>>16);
			data[31] = (byte) (crc>>8);
			data[32] = (byte) crc;
			// fill in the image data chunk CRC
			crc = crc32(data, 37, size + 4);
			int offset = 41 + size;
			data[offset++] = (byte) (crc>>24);
			data[offset++] = (byte) (crc>>16);
			data[offset++] = (byte) (crc>>8);
			data[offset] = (byte) crc;
			System.gc();
			return data;
		} catch (Throwable t) {
			return null;
		}
	}

	private ZStream deflater;

	private int bufferSize;

	private int count;

	private byte[] buffer;

	private OutputStream out;

	private void deflate(byte[] input, int offset, int length)
			throws IOException {
		if (length == 0)
			return;

		deflater.nextIn = input;
		deflater.nextInIndex = 0;
		deflater.availIn = length;
		// Loops until all input is taken and a call leaves room in the buffer, since a full buffer
		// may mean more output is waiting.
		do {
			deflater.nextOut = buffer;
			deflater.nextOutIndex = 0;
			deflater.availOut = bufferSize;
			deflater.deflate(0);
			out.write(buffer, 0, bufferSize - deflater.availOut);
		} while (deflater.availIn > 0 || deflater.availOut == 0);
	}

	private void finish() throws IOException {
		int err;
		do {
			deflater.nextOut = buffer;
			deflater.nextOutIndex = 0;
			deflater.availOut = bufferSize;
			// Flush code 4 is passed. Only results 0 and 1 are accepted, and the exception makes
			// encodePng return null.
			err = deflater.deflate(4);
			if (err != 1 && err != 0) {
				throw new IOException();
			}
			if (bufferSize - deflater.availOut > 0) {
				out.write(buffer, 0, bufferSize - deflater.availOut);
			}
		} while (deflater.availIn > 0 || deflater.availOut == 0);
	}

	public final void run() {
		try {
			// A release during this sleep interrupts it, and the outer catch hands the press and
			// release to the canvas hooks. A key held past the delay captures or opens the form
			// instead.
			sleep(Canvas.wait);
			if (keyCode == Canvas.jiekey) {
				this.bufferSize = 2 * 1024;
				buffer = new byte[bufferSize];
				deflater = new ZStream();
				byte pngdata[] = encodePng(image);
				FileConnection fc = null;
				OutputStream ostream = null;
				try {
					// Names the file by the current time minus a fixed constant, so shots in
					// different milliseconds get different names. An existing file is deleted and
					// recreated, with errors ignored.
					fc = (FileConnection) Connector.open(outputPrefix
							+ (System.currentTimeMillis() - 1277000000000L)
							+ ".png", Connector.WRITE);
					try {
						fc.setWritable(true);
						fc.delete();
					} catch (Throwable t) {
					}
					try {
						fc.create();
					} catch (Throwable t) {
					}
					ostream = fc.openOutputStream();
					if (pngdata != null) {
						ostream.write(pngdata);
						ostream.flush();
					} else {
						ostream.close();
						fc.delete();
					}
				} catch (Throwable t) {
					try {
						if (ostream != null)
							ostream.close();
						fc.close();
					} catch (Throwable e) {
					}
					return;
				}
				try {
					ostream.close();
					fc.close();
				} catch (Throwable t) {
				}
			} else {
				new KeySettingsForm(canvas);
			}
		} catch (Throwable t) {
			canvas.KeyPressed(keyCode);
			canvas.keyReleased(keyCode);
		}
	}

	private static int crc32(byte[] data, int off, int len) {
		// Table-driven CRC-32 as PNG uses it: it starts at all ones, takes one byte per step and
		// inverts the result.
		int crc32 = -1;
		int[] crc_table = CRC_TABLE;
		while (--len >= 0) {
			crc32 = crc_table[(crc32 ^ data[off++]) & 0xff] ^ (crc32 >>> 8);
		}
		return ~crc32;
	}

	private static byte[] PNG_SIGNATURE;

	private static byte[] IEND_CHUNK;

	private static int CRC_TABLE[];

	static {
		Static.regClass(17);
		cinitclone();
	}

	public static void cinitclone() {
		PNG_SIGNATURE = new byte[] { (byte) 137, (byte) 80,
				(byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10 };
		IEND_CHUNK = new byte[] { (byte) 0, (byte) 0,
				(byte) 0, (byte) 0, (byte) 73, (byte) 69, (byte) 78, (byte) 68,
				(byte) 174, (byte) 66, (byte) 96, (byte) 130 };
		int c = 0;
		int crc_table[] = new int[256];
		int k = 0;
		int n = 0;
		// Each entry shifts its index 8 times, XORing 0xedb88320 whenever the low bit is set.
		for (n = 0; n < 256; n++) {
			c = n;
			k = 8;
			while (--k >= 0)
				if ((c & 1) != 0)
					c = 0xedb88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			crc_table[n] = c;
		}
		CRC_TABLE = crc_table;
	}

	public static void clears() {
		outputPrefix = null;
		quality = 0;
		PNG_SIGNATURE = null;
		IEND_CHUNK = null;
		CRC_TABLE = null;
	}
}
