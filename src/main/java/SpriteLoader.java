/*
 * Decodes packed sprite part tables, and loads image resources through a ResourceBank cache.
 * decode reads a header and expands per-field widths from flag bits into the shared static
 * flags/lengths/values arrays. It then creates the SpriteFrame objects, lets
 * SpriteFrame.loadImages fill their images, and unpacks each part's ten fields for setValues.
 * swapData exchanges a buffer with the data of one chunk inside an image's bytes, which findChunk
 * locates through the static dataOffset.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteLoader
{
	private static char seed;
	private static int dataOffset;
	private static final ResourceBank cache = new ResourceBank();
	public static boolean[] flags;
	public static byte[] lengths;
	public static short[] values;

	private SpriteLoader()
	{
	}

	public static SpriteFrame[] loadResource(int resourceId)
	{
		return readBlocks(resourceId, null);
	}

	public static SpriteFrame[] readBlocks(int resourceId, byte[] maskBytes)
	{
		return decode(resourceId, maskBytes, openStream(resourceId), null);
	}

	private static SpriteFrame[] decode(int resourceId, byte[] maskBytes, DataInputStream stream, DataInputStream streamAux)
	{
		SpriteFrame[] frames = null;
		try
		{
			// Bits 10-15 of resourceId are ORed into the 16-bit value read here; the header byte
			// after it is skipped.
			seed = (char)(stream.readChar() | resourceId & 0xFC00);
			stream.readByte();
			int dataLength = stream.readShort();
			// The packed body is dataLength - 4 bytes and is read after the two flag chars.
			byte[] packed = new byte[dataLength - 4];
			int descriptorHighFlags = stream.readChar();
			int countAndFlags = stream.readChar();
			stream.readFully(packed);

			if (flags == null)
			{
				init();
				flags = new boolean[20];
				lengths = new byte[10];
				values = new short[10];
			}

			// Bits 15 down to 12 of countAndFlags become flags[16..19], and the low 12 bits give
			// the part count, so 0x8005 sets flags[16] and gives 5 parts.
			int pattern = 32768;
			for (int k = 0; k < 4; k++)
			{
				flags[(16 + k)] = ((countAndFlags & pattern) != 0);
				pattern >>= 1;
			}
			int partCount = countAndFlags & 0xFFF;

			// flags[n] is true where descriptor bit n is clear. flags[0..2] switch the three field
			// groups on, and flags from index 5 onward pick a 2-byte width for each enabled field
			// in turn.
			for (int n = 0; n < 16; n++)
				flags[n] = ((descriptorHighFlags >> n & 0x1) == 0);

			int wideFlag = 5;
			int field = 0;

			// The groups hold 2, 4 and 4 of the ten fields; the fields of a disabled group get
			// width 0 and decode as 0.
			for (int group = 0; group < 3; group++)
			{
				for (int k = 0; k < (group == 0 ? 2 : 4); k++)
					lengths[(field++)] = (byte)(flags[group] ? flags[(wideFlag++)] ? 2 : 1 : 0);
			}
			init();

			frames = new SpriteFrame[partCount];
			for (int frameIndex = 0; frameIndex < partCount; frameIndex++)
				frames[frameIndex] = new SpriteFrame();

			SpriteFrame.loadImages(frames, seed, maskBytes, streamAux);
			for (int k = 0; k < partCount; k++)
			{
				int start = 0;
				for (int f = 0; f < values.length; f++)
				{
					int value = 0;
					int length = lengths[f] - 1;
					if (length >= 0)
					{
						// Fields are stored column-wise: all parts' values for one field are
						// contiguous, so part k sits at k<<length within the block, and start
						// jumps to the next block. For example, with 4 parts, a 1-byte field and k
						// = 1, index is 1 and the next start is 4.
						int index = start + (k << length);
						if (length == 0)
						{
							value = packed[index];
							// One-byte fields 0, 1, 6 and 7 keep their sign; the others are read
							// as unsigned.
							if ((f > 1) && (f != 6) && (f != 7))
								value &= 255;
						}
						else
						{
							// Two-byte fields are big-endian, and the later cast to short makes
							// them signed again.
							value = (packed[index] & 0xFF) << 8 | packed[(index + 1)] & 0xFF;
						}

						start = index + ((partCount - k) << length);
					}

					values[f] = (short)value;
				}

				// values is one shared array, refilled for every part before setValues.
				frames[k].setValues(values);
			}
		}
		catch (Exception ignored)
		{
			// Any read or decode failure yields null instead of a partial array.
			frames = null;
		}
		return frames;
	}

	public static Image createImage(byte[] data, int offset, int length)
	{
		init();
		Image image = Image.createImage(data, offset, length);
		init();

		return image;
	}

	public static Image getImage(int resourceId)
	{
		return loadImage(resourceId, null);
	}

	public static Image loadImage(int resourceId, byte[] maskBytes)
	{
		return cache.loadImage(resourceId, maskBytes);
	}

	public static void swapData(byte[] imageBytes, int offset, byte[] buffer)
	{
		if (buffer != null)
		{
			DataInputStream stream = wrapStream(imageBytes, offset, imageBytes.length - offset);
			try
			{
				// Because the bytes are swapped rather than copied, a second call with the same
				// buffer restores the original bytes.
				if (findChunk(stream) != -1)
				{
					int i = 0;
					// dataOffset, set by findChunk, is relative to offset and points at the found
					// chunk's data.
					int start = offset + dataOffset;
					while (i < buffer.length)
					{
						byte swap = imageBytes[start];
						imageBytes[(start++)] = (byte)(buffer[i] & 0xFF);
						buffer[(i++)] = (byte)(swap & 0xFF);
					}
				}
			}
			catch (Exception ignored)
			{
			}
		}
	}

	private static int findChunk(DataInputStream stream) throws IOException
	{
		// Skips an 8-byte header, then walks chunks made of a length, a type, the data and 4
		// trailing bytes, keeping dataOffset just past the current chunk's type.
		stream.skipBytes(8);
		dataOffset = 8;
		int result = -1;
		while (true)
		{
			int length = stream.readInt();
			int type = stream.readInt();
			dataOffset += 8;
			// Returns the chunk's length when the type matches the first constant. A match on the
			// second constant ends the search with -1, and running out of bytes throws instead.
			if (1347179589 == type)
			{
				result = length;
				return result;
			}

			if (1229278788 != type)
			{
				stream.skipBytes(length + 4);
				dataOffset += (length + 4);
			}
			else {
				return result;
			}
		}
	}
	public static byte[] getBytes(int resourceId) {
		return cache.readBytes(resourceId);
	}

	public static DataInputStream openStream(int resourceId)
	{
		DataInputStream stream = cache.openStream(resourceId);
		if (stream.markSupported()) stream.mark(0);
		return stream;
	}

	public static void clearCache() {
		cache.reset();
	}

	public static SpriteSheet loadSheet(int index)
	{
		return SpriteSheet.load(index);
	}

	public static DataInputStream wrapStream(byte[] bytes, int offset, int length)
	{
		return new DataInputStream(new ByteArrayInputStream(bytes, offset, length));
	}

	public static void init()
	{
	}
}
