/*
 * Defines byte module identifiers as public static fields on a class with no methods; MAX_NUMBER
 * is one above AUDIO, and TESTER is higher still.
 */
package com.realsil.sdk.hrp.core.module;

/**
 * Module identifiers
 */
public class HrpModule {
    public static final byte RESERVED   = 0x00;
    public static final byte LOWERSTACK = 0x01;
    public static final byte UPPERSTACK = 0x02;
    public static final byte PROFILE    = 0x03;
    public static final byte AUDIO      = 0x10;
    public static final byte MAX_NUMBER = 0x11;
    public static final byte TESTER     = 0x3F;
}
