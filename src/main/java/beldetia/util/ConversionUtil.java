package beldetia.util;

/**
 * Utilities for object-byte array conversion
 */
public class ConversionUtil {
    /**
     * Joins an <code>int</code> number from all bytes of the array, little-endian byte order in array
     * @param bytes
     * @return -1 on error
     */
    public static int joinToInt(byte[] bytes) {
        return joinToInt(bytes, 0, bytes.length);
    }
       
    /**
     * Joins an <code>int</code> number from the first <code>size</code> bytes, little-endian byte order in array
     * @param bytes
     * @param size number of <code>byte</code>'s to read
     * @return -1 on <code>size</code> < 0
     */
    public static int joinToInt(byte[] bytes, int size) {
        return joinToInt(bytes, 0, size);
    }
    
    /**
     * Joins an <code>int</code> number from the bytes between <code>offset</code> (inclusive)
     * and <code>size</code> (exclusive), little-endian byte order in array
     * @param bytes 
     * @param offset offset of first byte
     * @param size index after the last <code>byte</code> to read
     * @return -1 on <code>size</code> < <code>offset</code>
     */
    public static int joinToInt(byte[] bytes, int offset, int size) {
        // Bytes are taken from size-1 down to offset, so the last byte is most significant: {0x34,
        // 0x12} gives 0x1234 = 4660. Equal bounds give 0. Beyond four bytes, those at higher
        // indices overflow out of the int.
        final int diff= size-offset;
        if(diff<0)
            return -1;
        int ret= 0;
        for(int i = 0;i<diff;i++)
            ret= 0x100*ret+((int)bytes[size-i-1]&0xFF);
        return ret;
    }
}
