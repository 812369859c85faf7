/*
 * Holds the input and output cursors and running totals for a compressor. deflate hands them to
 * the attached DeflateState, or returns -2 when none is attached.
 */
package teldetec.microedition.lcdui;

public final class ZStream {
	public byte[] nextIn;

	public int nextInIndex;

	public int availIn;

	public long totalIn;

	public byte[] nextOut;

	public int nextOutIndex;

	public int availOut;

	public long totalOut;

	public long adler;

	DeflateState state;

	ZStream() {
	}

	/**
	 * Adler-32 update: s1 sums the bytes and s2 sums the running s1, both reduced modulo 65521
	 * after each block of at most 5552 bytes. A null buffer gives the start value 1.
	 */
	static final long adler32(long adler, byte[] buf, int index, int len) {
		if (buf == null) {
			return 1L;
		}

		long s1 = adler & 0xffff;
		long s2 = (adler >> 16) & 0xffff;
		int k;

		while (len > 0) {
			k = len < 5552 ? len : 5552;
			len -= k;
			// Starting from adler 1, bytes 1 and 2 give s1 = 4 and s2 = 6, so the result is 6 <<
			// 16 | 4.
			while (k >= 16) {
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				s2 = s2 + (s1 += buf[index++] & 0xff);
				k -= 16;
			}

			if (k != 0) {
				do {
					s1 += buf[index++] & 0xff;
					s2 += s1;
				} while (--k != 0);
			}

			s1 %= 65521;
			s2 %= 65521;
		}

		return (s2 << 16) | s1;
	}

	public final int deflate(int flush) {
		// no state attached yet
		if (state == null) {
			return -2;
		}

		return state.deflate(this, flush);
	}

	/**
	 * Copies as much pending output of the state as fits into nextOut.
	 */
	final void flushPending() {
		int len = state.pendingCount;

		if (len > availOut)
			len = availOut;
		if (len == 0)
			return;

		System.arraycopy(state.pending, state.pendingIndex, nextOut, nextOutIndex,
				len);

		nextOutIndex += len;
		state.pendingIndex += len;
		totalOut += len;
		availOut -= len;
		state.pendingCount -= len;
		// Resets the index once all pending output is copied, so pendingIndex is 0 whenever
		// pendingCount is 0.
		if (state.pendingCount == 0) {
			state.pendingIndex = 0;
		}
	}
}
