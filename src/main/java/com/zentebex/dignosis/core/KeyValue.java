package com.zentebex.dignosis.core;

/**
 * A basic entity class to hold value pair of two strings, one is a key identifier
 * other value against that key. For example can represent an entity like key="IP"
 * and value like "192.168.2.1"
 */
public class KeyValue {
    /**
     * Both fields start as empty strings, so getters return "" until set. Setters store whatever
     * is passed, including null.
     */
    private String name = "";
    private String value = "";

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
