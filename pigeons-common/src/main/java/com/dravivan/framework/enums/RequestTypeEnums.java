package com.dravivan.framework.enums;

/**
 * How a logged request reached the application.
 */
public enum RequestTypeEnums {

    /**
     * A message consumed from a message queue.
     */
    MQ

}
