/*
 * Declares an empty public class that holds no fields, constants or methods.
 */
package com.realsil.sdk.hrp.core.constants;

public class HrpConstants {
}
