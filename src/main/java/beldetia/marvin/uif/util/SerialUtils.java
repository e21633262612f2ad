/*
 * Writes nullable values to an object stream and reads them back. Each value is written as a
 * boolean presence flag, followed by the value only when it is non-null. Each read method reads
 * the flag and returns null when it is false. A reader must call the read methods in the same
 * order, and for the same types, as the writer called the write methods, or the stream falls out
 * of step.
 */
package beldetia.marvin.uif.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.KeyStroke;

public final class SerialUtils {

    private SerialUtils() {
    }

    private static boolean writeDefault(ObjectOutput out, Object object)
        throws IOException {
        // The flag is written even for null, so a null value costs one boolean in the stream and
        // the reader still knows to skip the payload.
        boolean nonNull = object != null;
        out.writeBoolean(nonNull);
        return nonNull;
    }
    
    private static boolean readDefault(ObjectInput in) throws IOException {
        return in.readBoolean();
    }
    
    public static void writeCollection(ObjectOutput out, Collection list) 
        throws IOException {
        if(writeDefault(out, list)) {
            // The element count comes before the elements, so readList can size its list and stop
            // after exactly that many reads.
            out.writeInt(list.size());
            for(Object o:list) {
                out.writeObject(o);
            }
        } 
    }
    
    public static <E> ArrayList<E> readList(ObjectInput in, Class<E> clazz) 
        throws IOException, ClassNotFoundException {
        if(readDefault(in)) {
            int n = in.readInt();
            ArrayList<E> list = new ArrayList<E>(n);
            for(int i = 0; i < n; i++) {
                // An element whose type is not E makes clazz.cast throw a ClassCastException
                // partway through the read.
                list.add(clazz.cast(in.readObject()));
            }
            return list;
        } else {
            return null;
        }
    }
    
    public static void writeString(ObjectOutput out, String s) 
    throws IOException {
        if(writeDefault(out, s)) {
            out.writeUTF(s);
        }
    }
    
    public static String readString(ObjectInput in) throws IOException {
        return readDefault(in) ? in.readUTF() : null;
    }
    
    public static void writeKeyStroke(ObjectOutput out, KeyStroke keyStroke) 
    throws IOException {
        if(writeDefault(out, keyStroke)) {
            // The key code is written before the modifiers, and readKeyStroke depends on that
            // order.
            out.writeInt(keyStroke.getKeyCode());
            out.writeInt(keyStroke.getModifiers());
        }
    }
    
    public static KeyStroke readKeyStroke(ObjectInput in) throws IOException {
        // Java evaluates arguments left to right, so the first readInt gets the key code and the
        // second gets the modifiers, matching writeKeyStroke.
        return readDefault(in) ? KeyStroke.getKeyStroke(in.readInt(), in.readInt())
                : null;
    }
    
    public static void writeInteger(ObjectOutput out, Integer integer) 
        throws IOException {
        if(writeDefault(out, integer)) {
            out.writeInt(integer);
        }
    }
    
    public static Integer readInteger(ObjectInput in) throws IOException {
        return readDefault(in) ? in.readInt() : null;
    }
    
    public static void writeBoolean(ObjectOutput out, Boolean bool) 
        throws IOException {
        if(writeDefault(out, bool)) {
            out.writeBoolean(bool);
        }
    }
    
    public static Boolean readBoolean(ObjectInput in) throws IOException {
        return readDefault(in) ? in.readBoolean() : null;
    }
    
    public static void writeObject(ObjectOutput out, Object obj) 
        throws IOException {
        if(writeDefault(out, obj)) {
            out.writeObject(obj);
        }
    }
    
    public static Object readObject(ObjectInput in) throws IOException,
            ClassNotFoundException {
        return readDefault(in) ? in.readObject() : null;
    }
    
}
