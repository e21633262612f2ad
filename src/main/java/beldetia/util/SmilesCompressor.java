/*
 * Compresses ASCII text with three static Huffman codes, one per context, built once when the
 * class loads, and decompresses it again. The compressor and decompressor switch context in the
 * same way after each byte: space or tab selects context 1, '(' in context 1 selects context 2,
 * and ')' in context 2 returns to context 1. This keeps both sides on the same tree. Byte 31 is
 * the end marker: its code bits pad the final byte, and decoding stops when it reads a complete
 * one.
 */
package beldetia.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

public final class SmilesCompressor {
    /**
     * Each pair is a byte value and its weight for context 0; createTree gives weight 1 to any
     * byte in its range that is not listed here.
     */
    private static final int[][] probability1 = new int[][] 
        { 
            {  67, 2278 }, {  99, 2228 }, {  40,  929}, {  41,  929},  //C, c, (, )
            {  78,  507 }, {  79,  447 }, {  61,  422}, {  49,  339},  //N,O,=,1
            {  50,  334 }, {  51,  297 }, {  52,  171}, {  32,  169},  //2,3,4, ,
            {   9,  150 }, { 110,  133 }, {  91,  130}, {  93,  130},  //\t,n,[,]
            { 108,   78 }, {  43,   65 }, {  45,   45}, {  92,   23},  //l,+,-,\,
            {  47,   21 }, {  64,   20 }, {  72,   19}, {  70,   18},  ///,@,H,F
            {  66,   17 }, {  62,   16 }                               //B,>
            
        };
    
    private static final int[][] probability2 = new int[][]
        {
         { 124, 100 }, { 58, 100 }, {  44, 100 }, { 114, 50 }, { 97, 20 }, 
         { 111, 20 }, { 38, 20 }, { 36, 20 }, { 59, 20 }, { 119, 20 }    
        };
    
    private static final int[][] probability3 = new int[][] 
         {
           {  48, 100 }, {  49, 100}, {  50, 100}, {  51, 100}, {  52, 100},//0,1,2,3,4
           {  53, 100 }, {  54, 100}, {  55, 100}, {  56, 100}, {  57, 100},//5,6,7,8,9
           {  45, 100 }, {  46, 100},				//-,.
           {  44, 100}, {  59, 100}, {  41, 100}	//,,;,)
         };
        
    private static final int[][][] probability = {probability1, probability2, probability3};
    
    private static Node[] root = new Node[3];
    /**
     * codes[type][b] holds the code for byte b as an array of 0/1 values, one element per bit.
     */
    private static byte[][][] codes = new byte[3][256][];

    static{
        createTree(0);
        createTree(1);
        createTree(2);
    }

    /**
     * Each call appends add to a fresh copy of base, so sibling paths never share an array; a node
     * with a left child always has a right child too.
     */
    private static void calculateCodes(Node node, byte[] base, byte add, int type){
	byte[] newCode = new byte[base.length + 1];
	System.arraycopy(base, 0, newCode, 0, base.length);
	newCode[newCode.length - 1] = add;

	if(node.left != null){
	    calculateCodes(node.left, newCode, (byte)0, type);
	    calculateCodes(node.right, newCode, (byte)1, type);
	}else{
	    codes[type][node.code] = newCode;
	}
    }

    private static void createTree(int type){

	ArrayList list = new ArrayList();

	// Covers bytes 30 through 126, so every tree has 97 leaves.
	for(byte value = 30; value < (byte)127; value++){
	    // 30 stands in for the tab character, 31 is the end marker
	    byte code = value == 30 ? (byte)9 : value;
	    // The end marker gets weight 0 unless it is listed, and other unlisted bytes get weight 1,
	    // so every byte in the range still receives a code.
	    int count = code == (byte)31 ? 0 : 1;
	    for(int ii = 0; ii < probability[type].length; ii++){
		if(probability[type][ii][0] == code){
		    count = probability[type][ii][1];
		    break;
		}
	    }
	    list.add(new Node(code, count));
	}

	// The list is kept in ascending totalWeight order, so the two lightest nodes are the ones
	// merged.
	Collections.sort(list);
	while(list.size() > 1){
	    Node left = (Node)list.get(0);
	    Node right = (Node)list.get(1);
	    list.remove(0);
	    list.remove(0);
	    list.add(new Node(left, right));
	    Collections.sort(list);
	}

	root[type] = (Node)list.get(0);

	// The root itself contributes no bit; codes start at its children.
	calculateCodes(root[type].left, new byte[]{}, (byte)0, type);
	calculateCodes(root[type].right, new byte[]{}, (byte)1, type);

    }

    /**
     * Holds one byte per output bit and is reused across calls to compress.
     */
    private byte[] buffer = new byte[1600];

    private static final class Node implements Comparable{
	int totalWeight;
	int frequency;
	byte code;
	Node left = null;
	Node right = null;

	public Node(byte code, int frequency) {
	    this.code = code;
	    this.frequency = frequency;
	    this.totalWeight = frequency;
	}

	public Node(Node left, Node right){
	    this.left = left;
	    this.right = right;
	    totalWeight = left.totalWeight + right.totalWeight;
	}

	public int compareTo(Object o) {
	    Node node = (Node)o;
	    return totalWeight - node.totalWeight;
	}

        
    }

    public byte[] compress(byte[] buff){
        int type = 0;
	if(buffer.length < (14 * buff.length + 8)){
	    buffer = new byte[14 * buff.length + 8];
	}
	int length = 0;
	for(int ii = 0; ii < buff.length; ii++){
	    byte b = buff[ii];
	    byte[] temp = codes[type][b];
	    for(int jj = 0; jj < temp.length; jj++){
		buffer[length++] = temp[jj];
	    }
	    // The context switches only after the byte is emitted, so the byte is coded in the old
	    // context, matching the order in decompress.
	    if(b == ' ' || b == '\t'){
		type = 1;
	    }
	    if(b == '(' && type == 1){
		type = 2;
	    }
	    if(b == ')' && type == 2){
		type = 1;
	    }
	}
	// Counts the pad bits needed to fill the last byte, e.g. length 21 gives 3, and length 16
	// gives 8, which becomes 0.
	int mod = (8 - length % 8);
	if(mod == 8){
	    mod = 0;
	}
	byte[] temp = codes[type][31];
	int temp_length = temp.length;
	// Pad bits repeat the end-marker code cyclically when mod exceeds its length.
	for(int ii = 0; ii < mod; ii++){
	    buffer[length++] = temp[ii % temp_length];
	}
	byte[] result = new byte[length / 8];
	for(int ii = 0; ii < result.length; ii++){
	    byte b = 0;
	    for(int jj = 0; jj < 8; jj++){
		if(ii * 8 + jj < length){
		    // Bits are packed most significant first; a leading 1 adds 128, which wraps the byte
		    // to -128, i.e. the pattern 0x80.
		    b += buffer[ii * 8 + jj] * (1 << (7 - jj));
		}
	    }
	    result[ii] = b;
	}
        return result;
    }
    
    /**
     * Returns null when the ASCII charset is unsupported.
     */
    public byte[] compress(String s){
        try {
            return compress(s.getBytes("ASCII"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public byte[] decompress(byte[] buff){
        int type = 0;
        int length = buff.length * 8;
        byte[] result = new byte[buff.length * 4];
        int result_length = 0;
        Node node = root[type];
        for(int ii = 0; ii < length; ii++){		
            // Walks down the tree of the current context bit by bit; at a leaf it emits the byte,
            // updates the context, and restarts at that context's root.
            if((buff[ii / 8] & (1 << (7 - ii % 8))) == 0){
                node = node.left;
            }
            else{
                node = node.right;
            }
            if(node.left == null){
                byte b = node.code;
                if(b == (byte)31){
                    break;
                }
                result[result_length++] = b;
                if(b == ' ' || b == '\t'){
                    type = 1;
                }
                if(b == '(' && type == 1){
                    type = 2;
                }
                if(b == ')' && type == 2){
                    type = 1;
                }
                node = root[type];
            }
        }
        // Trims the output array to the bytes actually decoded.
        byte[] temp = new byte[result_length];
        System.arraycopy(result, 0, temp, 0, result_length);
        return temp;
    }

}
