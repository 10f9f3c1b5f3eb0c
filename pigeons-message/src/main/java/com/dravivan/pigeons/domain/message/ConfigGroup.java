package com.dravivan.pigeons.domain.message;

import java.io.Serializable;

/**
 * 配置分组
 * <p>
 * Only stored and read back as a whole through ConfigGroupDao; no caller reads or writes any of
 * its properties yet.
 */
public class ConfigGroup implements Serializable {
}
