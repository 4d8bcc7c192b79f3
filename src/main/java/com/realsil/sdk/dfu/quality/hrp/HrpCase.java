/*
 * A test case bound to one image file; creation and update times are both set at construction, and
 * the file can be replaced later.
 */
package com.realsil.sdk.dfu.quality.hrp;

import com.realsil.sdk.dfu.quality.TestCase;

import java.io.File;
import java.util.Date;

public class HrpCase extends TestCase {

    private File file;

    public HrpCase(File file) {
        this.file = file;
        this.createDate = new Date();
        this.updateDate = new Date();
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
