package com.alvinor.gaia.library;

/**
 * Values of the GAIA protocol that the link and the screens share.
 */
public final class Gaia {

    /** Vendor id of the GAIA commands (CSR). */
    public static final int VENDOR_CSR = 0x000A;

    public static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;
    public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;
    public static final int COMMAND_GET_NOTIFICATION = 0x4081;

    private Gaia() {
    }

    /**
     * Events a screen can register for or ask about. The value is the event byte sent in the
     * notification commands and found at payload[0] of an event notification (0x4003).
     */
    public enum EventId {
        CHARGER_CONNECTION(0x09),
        USER_ACTION(0x0B),
        AV_COMMAND(0x0D);

        private final int value;

        EventId(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
