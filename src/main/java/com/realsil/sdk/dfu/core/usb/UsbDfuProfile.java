/*
 * Numeric codes of the USB DFU protocol. Event holds the report types that UsbRxPacket.type is
 * matched against, Dfu holds the opcodes sent by control transfer, and Ota is empty.
 */
package com.realsil.sdk.dfu.core.usb;

public interface UsbDfuProfile {
    class Ota {
    }

    class Event {
        public static final int REPORT_BULK_BUFFER_SIZE = 1;
        public static final int REPORT_CRC_RESULT_OK = 2;
        public static final int REPORT_CRC_RESULT_ERROR = 3;
        public static final int REPORT_IMAGE_TRANS_LEN = 4;
        public static final int REPORT_DFU_COMPLETE = 5;


        public static final int REPORT_NONE = 0;
    }

    class Dfu {
        public static final int OPCODE_DFU_CMD_GET_BULK_BUFFER_SIZE = 1;
        public static final int OPCODE_DFU_CMD_START_DOWNLOAD = 2;
        public static final int OPCODE_DFU_CMD_START_DFU = 3;
        public static final int OPCODE_DFU_CMD_STOP_DFU = 4;

        /**
         * Sent after a failure, and sent on abort errors when the task ends.
         */
        public static final int OPCODE_DFU_CMD_EXCEPTION = 0xA;

    }
}
