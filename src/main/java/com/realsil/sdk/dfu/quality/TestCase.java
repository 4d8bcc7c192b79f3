/*
 * Holds one test's name, state code, creation and update times, and an attached TestResult,
 * through plain getters and setters. getStateCaption turns the state code into a display label. A
 * new instance starts in STATE_INIT with both times set to the moment of construction.
 */
package com.realsil.sdk.dfu.quality;

import java.util.Date;

public class TestCase {

    /**
     * States are grouped by value: 0x0000 is the start, 0x1000 is in progress, and the 0x2000
     * block holds completion and its outcomes. setState accepts any int without checking it.
     */
    public final static int STATE_INIT = 0x0000;
    public final static int STATE_PROCESSING = 0x1000;

    public final static int STATE_COMPLETE = 0x2000;
    public final static int STATE_VALIDATING = 0x2001;
    public final static int STATE_PASS = 0x2002;
    public final static int STATE_FAIL = 0x2003;
    public final static int STATE_EXCEPTION = 0x2004;


    /**
     * 名称
     */
    protected String name;
    /**
     * 状态
     */
    private int state;
    /**
     * 创建时间
     */
    protected Date createDate;
    /**
     * 更新时间
     */
    protected Date updateDate;

    private TestResult testResult;

    /**
     * Each date gets its own Date object. After this, updateDate changes only through
     * setUpdateDate, and setState does not touch it.
     */
    public TestCase() {
        state = STATE_INIT;
        createDate = new Date();
        updateDate = new Date();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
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

    public TestResult getTestResult() {
        return testResult;
    }

    public void setTestResult(TestResult testResult) {
        this.testResult = testResult;
    }

    /**
     * STATE_EXCEPTION is shown as "WARNING". STATE_COMPLETE and any other unknown code have no
     * case and return null, so callers that display the caption must handle null.
     */
    public String getStateCaption() {
        switch (state) {
            case STATE_INIT:
                return "PENDING";
            case STATE_PROCESSING:
                return "PROCESSING";
            case STATE_PASS:
                return "PASS";
            case STATE_FAIL:
                return "FAIL";
            case STATE_VALIDATING:
                return "VALIDATING";
            case STATE_EXCEPTION:
                return "WARNING";
            default:
                return null;
        }
    }
}
