/*
 * Converts objects to and from Hessian 2 bytes entirely in memory. serialize and deserialize are
 * inverses, and the tests round-trip a String and a HashMap through them.
 */
package com.dravivan.pigeons.api.utils;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Hessian 2 对象序列化工具
 */
public class HessianSerializeUtils {

    /**
     * 对象序列化为字节
     */
    public static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Hessian2Output output = new Hessian2Output(bos);
        try {
            output.writeObject(object);
            // Flushes Hessian's buffered bytes into bos before the output is closed and before
            // toByteArray reads it.
            output.flush();
        } finally {
            output.close();
        }
        // Reading bos after close works because closing a ByteArrayOutputStream has no effect on
        // its contents.
        return bos.toByteArray();
    }

    /**
     * 字节反序列化为对象
     */
    public static Object deserialize(byte[] bytes) throws IOException {
        // A null array makes the ByteArrayInputStream constructor throw NullPointerException
        // before any decoding starts.
        Hessian2Input input = new Hessian2Input(new ByteArrayInputStream(bytes));
        try {
            return input.readObject();
        } finally {
            input.close();
        }
    }
}
