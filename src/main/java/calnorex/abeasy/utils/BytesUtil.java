/*
 * Turns an object into Java serialization bytes and back; toObject accepts only the MessageRow and
 * byte[] classes, which are what ConnectionService frames carry.
 */
package calnorex.abeasy.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import calnorex.abeasy.chat.MessageRow;

/**
 * Java serialization of the chat rows sent between devices.
 */
public class BytesUtil {

    public static byte[] toByteArray(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the stream's buffered block data; reading the bytes before that would
        // give a truncated stream.
        out.close();
        return bytes.toByteArray();
    }

    public static Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            // Peers send chat rows only (strings, numbers and a byte[] picture): any other class is refused unread.
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // "[B" is the JVM name of byte[]; strings and primitive fields never reach
                // resolveClass, so they need no entry.
                if (!desc.getName().equals(MessageRow.class.getName()) && !desc.getName().equals("[B")) {
                    throw new InvalidClassException(desc.getName(), "not a chat row");
                }
                return super.resolveClass(desc);
            }
        };
        try {
            return in.readObject();
        } finally {
            // Closed in finally, so the stream is released whether readObject succeeds or throws.
            in.close();
        }
    }
}
