package com.sunmi.pay.hardware.aidl;

/**
 * STAND-IN for Sunmi's PayLib device SDK, which no registry here serves: a plain class with only
 * the members this project calls.
 */
public class AidlConstants {

    public enum CardType {
        NFC(4);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
