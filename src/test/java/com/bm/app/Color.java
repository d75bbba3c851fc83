package com.bm.app;

/** An enum of the application that is no public dictionary. */
public enum Color {
    /**
     * Without PublicDict the scanner skips this enum. EnumWrapper falls back to the ordinal as
     * code, so GREEN gives 1 and its name as desc.
     */
    RED, GREEN
}
