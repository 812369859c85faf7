package teldetec.microedition.lcdui;

import java.util.zip.Deflater;

/**
 * The state behind ZStream. Its output is the zlib stream (header, deflate data, Adler-32 trailer)
 * that a PNG's IDAT chunk holds, at the level set in init.
 */
final class DeflateState {
	byte[] pending;

	int pendingIndex;

	int pendingCount;

	private Deflater deflater;

	/** level 0 to 9; bits is the window size, 15 as zlib's default. */
	void init(ZStream z, int level, int bits) {
		deflater = new Deflater(level);
		pending = new byte[2 * 1024];
		pendingIndex = 0;
		pendingCount = 0;
	}

	/**
	 * Takes z's input and fills z's output; flush 4 finishes the stream. Returns 1 once the whole
	 * stream has been given out, else 0.
	 */
	int deflate(ZStream z, int flush) {
		long read = deflater.getBytesRead();
		if (z.availIn > 0)
			deflater.setInput(z.nextIn, z.nextInIndex, z.availIn);
		if (flush == 4)
			deflater.finish();
		while (z.availOut > 0) {
			// pending is refilled only once the caller has taken all of it, so output that does
			// not fit waits for the next call.
			if (pendingCount == 0) {
				pendingIndex = 0;
				pendingCount = deflater.deflate(pending);
				// 0 means the deflater needs more input or has given out everything.
				if (pendingCount == 0)
					break;
			}
			z.flushPending();
		}
		// The caller's buffer is reused once availIn reaches 0, so only what the deflater has taken
		// counts as read.
		int taken = (int) (deflater.getBytesRead() - read);
		// Example: 100 bytes given and 60 taken leaves availIn at 40, with nextInIndex 60 bytes
		// further on.
		z.nextInIndex += taken;
		z.totalIn += taken;
		z.availIn -= taken;
		// 1 only when the deflater has finished and nothing is left in pending.
		return deflater.finished() && pendingCount == 0 ? 1 : 0;
	}

	void end() {
		deflater.end();
	}
}
