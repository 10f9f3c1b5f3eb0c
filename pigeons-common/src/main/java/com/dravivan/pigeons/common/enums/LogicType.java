/*
 * Converts yes/no flags between Java booleans, integer codes (1 true, 0 false) and Chinese labels.
 */
package com.dravivan.pigeons.common.enums;

public enum LogicType {

    TRUE(1, "是"),
    FALSE(0, "否");

    private final int code;
    private final String name;

    LogicType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear scan of both constants; a null or unknown code returns null, for example 2 gives
     * null.
     */
    public static LogicType getByCode(Integer code) {
        if (code != null) {
            for (LogicType type : LogicType.values()) {
                if (code.equals(type.code)) {
                    return type;
                }
            }
        }
        return null;
    }

    public boolean equalsCode(Integer code) {
        if (code != null) {
            return this.code == code;
        }
        return false;
    }

    /**
     * Null is treated as false, so getCodeByBool(null) returns 0.
     */
    public static int getCodeByBool(Boolean bool) {

        if (bool != null) {
            return bool ? TRUE.getCode() : FALSE.getCode();
        } else {
            return FALSE.getCode();
        }

    }

    /**
     * Only 1 counts as true; any other int, such as 2 or -1, is false.
     */
    public static boolean isTrue(int value) {
        return value == TRUE.code;
    }

}
