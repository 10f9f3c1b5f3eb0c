/*
 * Provides thin wrappers over fastjson that turn objects into UTF-8 JSON bytes and back;
 * RocketMessageDto uses serialize for its message bodies.
 */
package com.dravivan.pigeons.api.utils;

import com.alibaba.fastjson.JSON;

/**
 * 基于fastjson的JSON字节序列化工具
 */
public class JsonSerializeUtil {

    /**
     * 对象转为UTF-8编码的JSON字节
     */
    public static byte[] serialize(Object object) {
        return JSON.toJSONBytes(object);
    }

    /**
     * UTF-8编码的JSON字节转为指定类型的对象
     */
    public static <T> T deserialize(byte[] bytes, Class<T> clazz) {
        return JSON.parseObject(bytes, clazz);
    }
}
