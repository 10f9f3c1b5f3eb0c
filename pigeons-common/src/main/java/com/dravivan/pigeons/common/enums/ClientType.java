/*
 * Enumerates the two client roles, consumer and producer, each carrying a string name used to
 * match text input.
 */
package com.dravivan.pigeons.common.enums;

public enum ClientType {

    CONSUMER("CONSUMER"),
    PRODUCER("PRODUCER");

    private final String name;

    ClientType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Case-sensitive exact match against this constant's name; null yields false.
     */
    public boolean equalsValue(String name) {
        if (name != null) {
            return this.getName().equals(name);
        }
        return false;
    }

    /**
     * Anything other than exactly "CONSUMER" or "PRODUCER", including null, is rejected.
     */
    public static boolean isSupportedType(String name) {
        return CONSUMER.equalsValue(name) || PRODUCER.equalsValue(name);
    }

}
