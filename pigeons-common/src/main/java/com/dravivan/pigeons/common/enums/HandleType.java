/*
 * Handling states with integer codes and Chinese display labels: 0 waiting, 1 automatic, 2 manual,
 * 3 not needed.
 */
package com.dravivan.pigeons.common.enums;

public enum HandleType {

    WAIT(0,"待处理"),
    AUTO(1,"自动处理"),
    MANUAL(2,"手动处理"),
    NO_NEED(3,"无需处理");

    private final int value;
    private final String name;

    HandleType(int value,String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    /**
     * Null returns false; otherwise the Integer is unboxed and compared with this constant's code.
     */
    public boolean equalsValue(Integer type){

        if (type != null){
            return this.getValue() == type;
        }

        return false;
    }

    public String getName() {
        return name;
    }
}
