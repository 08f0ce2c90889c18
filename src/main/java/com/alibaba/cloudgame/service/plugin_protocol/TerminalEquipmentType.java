/*
 * Enumerates the two device types, each holding a Chinese label and an uppercase English value.
 */
package com.alibaba.cloudgame.service.plugin_protocol;

/**
 * Application Terminal Equipment Type : TV or PHONE
 */
public enum TerminalEquipmentType {

    TV("电视", "TV"),
    PHONE("手机", "PHONE");

    public String name;
    public String value;

    TerminalEquipmentType(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Returns the Chinese label field, whereas the inherited name() still returns the constant
     * identifier such as "TV".
     */
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TerminalEquipmentType{" +
            "name='" + name + '\'' +
            ", value='" + value + '\'' +
            '}';
    }
}
