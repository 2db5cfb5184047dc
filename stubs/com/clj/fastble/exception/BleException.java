// Stand-in for FastBle (com.clj.fastble, not served): why a connect, MTU change or write failed.
package com.clj.fastble.exception;

public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
