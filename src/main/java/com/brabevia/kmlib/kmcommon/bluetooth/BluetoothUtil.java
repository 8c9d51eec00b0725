package com.brabevia.kmlib.kmcommon.bluetooth;

/**
 * Byte, length and bitmap helpers shared by the T10/T20 packages and the page tasks.
 */
public final class BluetoothUtil
{
	private BluetoothUtil()
	{
	}


	/**
	 * Sets every entry to 0 and returns buf.
	 */
	public static int[] clearIntBuf( int[] buf )
	{
		if( buf != null )
			java.util.Arrays.fill( buf, 0 );
		return buf;
	}

	/**
	 * Sets every byte to 0 and returns buf.
	 */
	public static byte[] clear( byte[] buf )
	{
		if( buf != null )
			java.util.Arrays.fill( buf, (byte)0 );
		return buf;
	}

	/**
	 * Copies len bytes from src[srcPos] to dst[dstPos] and returns dst.
	 */
	public static byte[] copy( byte[] src, int srcPos, byte[] dst, int dstPos, int len )
	{
		System.arraycopy( src, srcPos, dst, dstPos, len );
		return dst;
	}

	/**
	 * Copies len bytes from src[srcPos] to the start of dst and returns dst.
	 */
	public static byte[] copy( byte[] src, int srcPos, byte[] dst, int len )
	{
		return copy( src, srcPos, dst, 0, len );
	}

	/**
	 * Copies len bytes from the start of src to the start of dst and returns dst.
	 */
	public static byte[] copy( byte[] src, byte[] dst, int len )
	{
		return copy( src, 0, dst, 0, len );
	}

	/**
	 * Number of dots (set bits) in a packed line.
	 */
	public static int calcMagicN( byte[] line )
	{
		int n = 0;
		if( line != null )
			for( byte b : line )
				n += Integer.bitCount( b & 0xFF );
		return n;
	}

	public static boolean same( byte[] a, byte[] b )
	{
		return java.util.Arrays.equals( a, b );
	}

	public static boolean isspaceline( byte[] line )
	{
		return notspaceposition( line ) >= ( line == null ? 0 : line.length );
	}

	/**
	 * Index of the first non-zero byte, or the length when the line is blank.
	 */
	public static int notspaceposition( byte[] line )
	{
		int i = 0;
		if( line != null )
			while( i < line.length && line[i] == 0 )
				++i;
		return i;
	}

	/**
	 * Length field: below 0xC0 one byte, up to 0x3FFF two bytes with 0xC0 set in the first.
	 * Other values have no encoding and give null.
	 */
	public static byte[] len2B( int len )
	{
		if( len < 0 || len > 0x3FFF )
			return null;
		if( len < 0xC0 )
			return new byte[] { (byte)len };
		return new byte[] { (byte)( 0xC0 | ( len >> 8 ) ), (byte)( len & 0xFF ) };
	}

	/**
	 * Bytes the length field of len takes.
	 */
	public static int spaceoflen( int len )
	{
		return len < 0xC0 ? 1 : 2;
	}

	/**
	 * Decodes a length field from its first two bytes (the second is used only for two-byte
	 * lengths).
	 */
	public static int toInt( byte b1, byte b2 )
	{
		int v = b1 & 0xFF;
		if( v < 0xC0 )
			return v;
		return ( ( v & 0x3F ) << 8 ) | ( b2 & 0xFF );
	}

	/**
	 * Checksum: the inverted sum of data[from..to], both ends included.
	 */
	public static byte calCRC( byte[] data, int from, int to )
	{
		int sum = 0;
		for( int i = from; i <= to; ++i )
			sum += data[i] & 0xFF;
		return (byte)~sum;
	}

	public static int toGray( int red, int green, int blue )
	{
		return com.prilania.common.KMBitmap.toGray( red, green, blue );
	}

	/**
	 * The bitmap turned by degrees (0, 90, 180, -90).
	 */
	public static android.graphics.Bitmap rotateBmp( android.graphics.Bitmap bmp, int degrees )
	{
		return com.prilania.common.KMBitmap.rotateBitmap( bmp, com.prilania.common.KMBitmap.Direction.fromDegrees( degrees ) );
	}

	/**
	 * Sets every entry to value and returns buf.
	 */
	public static int[] clearIntBuf( int[] buf, int value )
	{
		if( buf != null )
			java.util.Arrays.fill( buf, value );
		return buf;
	}

	/**
	 * Sets every byte to value and returns buf.
	 */
	public static byte[] clear( byte[] buf, byte value )
	{
		if( buf != null )
			java.util.Arrays.fill( buf, value );
		return buf;
	}

}
