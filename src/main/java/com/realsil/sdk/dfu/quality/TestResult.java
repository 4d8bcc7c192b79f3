/*
 * Value object for one test outcome: a type (one of the TYPE_ constants, 0 to 3), a numeric code,
 * a message, and creation and update timestamps. Both timestamps get the current time on
 * construction and change afterwards only through their setters. toString prints every field
 * except updateDate.
 */
package com.realsil.sdk.dfu.quality;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TestResult {
    public static final int TYPE_SUCCESS = 0x00;
    public static final int TYPE_INFO = 0x01;
    public static final int TYPE_WARN = 0x02;
    public static final int TYPE_ERROR = 0x03;

    private int type;
    private int code;
    private String message;
    private Date createDate;
    private Date updateDate;

    /**
     * Leaves the code at -1 when the caller has none to give.
     */
    public TestResult(int type, String message) {
        this(type, -1, message);
    }

    public TestResult(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
        this.createDate = new Date();
        this.updateDate = new Date();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public String toString() {
        // A new formatter is built on each call, in the default time zone, so no SimpleDateFormat
        // instance is shared between threads; Locale.US keeps the digits plain ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return String.format(Locale.US, "type=%d, code=%d, message=%s, createDate=%s",
                type, code, message, sdf.format(createDate));
    }
}
