/*
 * Decodes a baseline JPEG stream and hands the result to a PixelSink. decode walks the marker
 * segments, storing quantisation tables, Huffman tables, the restart interval and the frame header
 * in fields, and stops at the first scan. decodeScan then entropy-decodes every MCU, runs an 8x8
 * inverse DCT into one byte plane per component, and only afterwards calls setSize and one
 * setPixel per pixel. Tables persist in the instance across decode calls, while the bit reader and
 * restart interval are reset at the start of each.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes baseline JPEG: Huffman-coded 8-bit sequential frames (SOF0, SOF1) of 1 (grey) or 3
 * (YCbCr) components with any sampling factors, in one interleaved scan, with restart markers.
 * Anything else throws IOException.
 */
public class ImageDecoder {
	/**
	 * Maps a coefficient's position in zigzag order to its row-major index in the 8x8 block.
	 */
	private static final int[] ZIGZAG = { 0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
			12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50,
			43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54,
			47, 55, 62, 63 };
	/** COSINES[x * 8 + u] is C(u) cos((2x + 1) u pi / 16) / 2. */
	private static final float[] COSINES = new float[64];
	static {
		// i / 8 is the sample position x and i % 8 the frequency u; u = 0 takes the sqrt(0.5)
		// factor.
		for (int i = 0; i < 64; i++) {
			COSINES[i] = (float) ((i % 8 == 0 ? Math.sqrt(0.5) : 1)
					* Math.cos((2 * (i / 8) + 1) * (i % 8) * Math.PI / 16) / 2);
		}
	}
	private InputStream in;
	private int bitBuffer;
	private int bitCount;
	private int[][] quantTables = new int[4][64];
	/** DC tables 0 to 3, then AC tables 4 to 7; counts[length] codes of each length 1 to 16. */
	private int[][] huffmanCounts = new int[8][];
	private int[][] huffmanValues = new int[8][];
	private int restartInterval;
	private int width;
	private int height;
	private int componentCount;
	private int[] horizontal;
	private int[] vertical;
	private int[] quantIds;
	private int maxHorizontal;
	private int maxVertical;

	public void decode(InputStream in, PixelSink sink) throws IOException {
		this.in = in;
		bitCount = 0;
		restartInterval = 0;
		// Every branch below must consume exactly its segment length, or the next readMarker finds
		// a non-0xFF byte and throws.
		if (readMarker() != 0xD8) {
			throw new IOException("Not a JPEG");
		}
		while (true) {
			int marker = readMarker();
			int length = readWord() - 2;
			if (marker == 0xDB) {
				// Each 8-bit table takes 1 + 64 = 65 bytes; a 16-bit one (high nibble non-zero)
				// takes 1 + 128, hence the extra 64 subtracted below.
				for (; length > 0; length -= 65) {
					int info = readByte();
					for (int k = 0; k < 64; k++) {
						quantTables[info & 3][k] = (info >> 4) == 0 ? readByte() : readWord();
					}
					length -= (info >> 4) * 64;
				}
			} else if (marker == 0xC4) {
				while (length > 0) {
					int info = readByte();
					// The class nibble (0 DC, 1 AC) picks the half of the array: info 0x11 gives 1
					// * 4 + 1 = 5, AC table 1.
					int table = (info >> 4) * 4 + (info & 3);
					int[] counts = new int[17];
					int total = 0;
					for (int i = 1; i <= 16; i++) {
						total += counts[i] = readByte();
					}
					int[] values = new int[total];
					for (int i = 0; i < total; i++) {
						values[i] = readByte();
					}
					huffmanCounts[table] = counts;
					huffmanValues[table] = values;
					length -= 17 + total;
				}
			} else if (marker == 0xDD) {
				restartInterval = readWord();
			} else if (marker == 0xC0 || marker == 0xC1) {
				readFrame();
			} else if (marker >= 0xC2 && marker <= 0xCF) {
				throw new IOException("Unsupported frame type " + marker);
			} else if (marker == 0xDA) {
				decodeScan(sink);
				return;
			} else {
				// Segments the decoder has no use for, such as APPn and comments, are skipped by
				// their length.
				for (; length > 0; length--) {
					readByte();
				}
			}
		}
	}

	private void readFrame() throws IOException {
		if (readByte() != 8) {
			throw new IOException("Only 8-bit samples");
		}
		height = readWord();
		width = readWord();
		componentCount = readByte();
		if (componentCount != 1 && componentCount != 3) {
			throw new IOException("Only 1 or 3 components");
		}
		horizontal = new int[componentCount];
		vertical = new int[componentCount];
		quantIds = new int[componentCount];
		maxHorizontal = 1;
		maxVertical = 1;
		for (int c = 0; c < componentCount; c++) {
			// Component identifiers are ignored; components are matched by position.
			readByte();
			int sampling = readByte();
			horizontal[c] = sampling >> 4;
			vertical[c] = sampling & 15;
			quantIds[c] = readByte() & 3;
			maxHorizontal = Math.max(maxHorizontal, horizontal[c]);
			maxVertical = Math.max(maxVertical, vertical[c]);
		}
	}

	private void decodeScan(PixelSink sink) throws IOException {
		if (readByte() != componentCount) {
			throw new IOException("Only one interleaved scan");
		}
		// Scan components follow the frame's order.
		int[] tables = new int[componentCount];
		for (int c = 0; c < componentCount; c++) {
			readByte();
			tables[c] = readByte();
		}
		// Spectral selection and successive-approximation fields are read and ignored, as baseline
		// fixes them.
		readWord();
		readByte();
		// MCUs are rounded up to cover the edge: a 37 x 29 image with 2 x 2 luma sampling gives
		// (37 + 15) / 16 = 3 across and 2 down.
		int mcusAcross = (width + 8 * maxHorizontal - 1) / (8 * maxHorizontal);
		int mcusDown = (height + 8 * maxVertical - 1) / (8 * maxVertical);
		byte[][] planes = new byte[componentCount][];
		int[] strides = new int[componentCount];
		for (int c = 0; c < componentCount; c++) {
			// Planes are padded to whole MCUs: in that example luma is 48 x 32 and 1 x 1 chroma 24
			// x 16.
			strides[c] = mcusAcross * horizontal[c] * 8;
			planes[c] = new byte[strides[c] * mcusDown * vertical[c] * 8];
		}
		int[] predictions = new int[componentCount];
		int[] coefficients = new int[64];
		float[] rows = new float[64];
		for (int mcu = 0; mcu < mcusAcross * mcusDown; mcu++) {
			if (restartInterval > 0 && mcu > 0 && mcu % restartInterval == 0) {
				// Leftover padding bits before the restart marker are dropped, and DC predictions
				// restart from zero.
				bitCount = 0;
				if ((readMarker() & 0xF8) != 0xD0) {
					throw new IOException("Restart marker expected");
				}
				predictions = new int[componentCount];
			}
			for (int c = 0; c < componentCount; c++) {
				int[] quant = quantTables[quantIds[c]];
				for (int block = 0; block < horizontal[c] * vertical[c]; block++) {
					for (int k = 1; k < 64; k++) {
						coefficients[k] = 0;
					}
					// The DC table yields a bit size; the extended value is a difference added to
					// this component's running prediction.
					predictions[c] += receiveExtend(decodeHuffman(tables[c] >> 4));
					coefficients[0] = predictions[c] * quant[0];
					for (int k = 1; k < 64; k++) {
						int symbol = decodeHuffman(4 + (tables[c] & 15));
						// Symbol 0 ends the block; the high nibble skips that many zero
						// coefficients, so 0xF0 with size 0 advances 15 plus the loop's step, 16
						// zeros.
						if (symbol == 0) {
							break;
						}
						k += symbol >> 4;
						// quant is indexed by zigzag position k because tables are stored in
						// zigzag order.
						coefficients[ZIGZAG[k]] = receiveExtend(symbol & 15) * quant[k];
					}
					// Blocks within an MCU run row by row: MCU 4 of 3 across, H 2, block 3 lands
					// at left 24, top 24.
					int left = ((mcu % mcusAcross) * horizontal[c] + block % horizontal[c]) * 8;
					int top = ((mcu / mcusAcross) * vertical[c] + block / horizontal[c]) * 8;
					// First pass transforms down each column of frequencies; the second transforms
					// across and adds the 128 level shift.
					for (int y = 0; y < 8; y++) {
						for (int u = 0; u < 8; u++) {
							float sum = 0;
							for (int v = 0; v < 8; v++) {
								sum += COSINES[y * 8 + v] * coefficients[v * 8 + u];
							}
							rows[y * 8 + u] = sum;
						}
					}
					for (int y = 0; y < 8; y++) {
						for (int x = 0; x < 8; x++) {
							float sum = 128;
							for (int u = 0; u < 8; u++) {
								sum += COSINES[x * 8 + u] * rows[y * 8 + u];
							}
							planes[c][(top + y) * strides[c] + left + x] = (byte) clamp(sum);
						}
					}
				}
			}
		}
		sink.setSize(width, height);
		int[] samples = new int[3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				for (int c = 0; c < componentCount; c++) {
					// Subsampled planes are read at scaled coordinates: with chroma V 1 and maxV
					// 2, row 29 reads chroma row 14.
					samples[c] = planes[c][(y * vertical[c] / maxVertical) * strides[c]
							+ x * horizontal[c] / maxHorizontal] & 0xFF;
				}
				// Grey copies the one sample into red, green and blue; colour replaces it with the
				// JFIF YCbCr conversion.
				int rgb = samples[0] * 0x010101;
				if (componentCount == 3) {
					float cb = samples[1] - 128;
					float cr = samples[2] - 128;
					rgb = clamp(samples[0] + 1.402f * cr) << 16
							| clamp(samples[0] - 0.344136f * cb - 0.714136f * cr) << 8
							| clamp(samples[0] + 1.772f * cb);
				}
				sink.setPixel(x, y, 0xFF000000 | rgb);
			}
		}
	}

	/** Reads one code of table by its counts of codes per length, as canonical codes run. */
	private int decodeHuffman(int table) throws IOException {
		int[] counts = huffmanCounts[table];
		int code = 0;
		int first = 0;
		int index = 0;
		for (int length = 1; length <= 16; length++) {
			// code holds the bits so far; first is the smallest code of this length and index the
			// position of its first value.
			code |= readBit();
			if (code - first < counts[length]) {
				return huffmanValues[table][index + code - first];
			}
			index += counts[length];
			// With counts[1] = 0 and counts[2] = 2, codes 00 and 01 give values 0 and 1, and
			// length 3 starts at (0 + 2) << 1 = 100.
			first = (first + counts[length]) << 1;
			code <<= 1;
		}
		throw new IOException("Bad Huffman code");
	}

	/** Reads size bits and turns them into a signed value: 3 bits 010 give -5. */
	private int receiveExtend(int size) throws IOException {
		int value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 1) | readBit();
		}
		// Size 0 reads nothing and gives 0, as AC run-only symbols need.
		return size > 0 && value < 1 << (size - 1) ? value - (1 << size) + 1 : value;
	}

	/** Reads a marker, skipping the 0xFF fill bytes before it. */
	private int readMarker() throws IOException {
		if (readByte() != 0xFF) {
			throw new IOException("Marker expected");
		}
		int marker = readByte();
		while (marker == 0xFF) {
			marker = readByte();
		}
		return marker;
	}

	private int readBit() throws IOException {
		if (bitCount == 0) {
			// Bits come out most significant first; a 0xFF data byte must be followed by a stuffed
			// 0, which is discarded.
			bitBuffer = readByte();
			if (bitBuffer == 0xFF && readByte() != 0) {
				throw new IOException("Marker inside scan");
			}
			bitCount = 8;
		}
		return (bitBuffer >> --bitCount) & 1;
	}

	private int readWord() throws IOException {
		// Big-endian; Java evaluates the left readByte first.
		return (readByte() << 8) | readByte();
	}

	private int readByte() throws IOException {
		int value = in.read();
		if (value < 0) {
			// Running out of input surfaces as EOFException, an IOException, at whatever point it
			// happens.
			throw new EOFException();
		}
		return value;
	}

	private static int clamp(float value) {
		// Out-of-range values clamp before rounding; in-range ones round half up.
		return value < 0 ? 0 : value > 255 ? 255 : (int) (value + 0.5f);
	}
}
