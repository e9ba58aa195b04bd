package com.mivovel.counter.selfservice.printer.starmicronics;

import com.starmicronics.stario.StarPrinterStatus;

/**
 * Callback and result types for SendCommandThread and RetrieveStatusThread. Written in Java so that Kotlin
 * callers may implement SendCallback.onStatus with a nullable or a non-null parameter.
 */
public class Communication {

    public interface SendCallback {
        void onStatus(CommunicationResult communicationResult);
    }

    public interface StatusCallback {
        void onStatus(StarPrinterStatus starPrinterStatus);
    }

    /** The step a send reached: Success, or the step that failed. */
    public enum Result {
        Success,
        ErrorOpenPort,
        ErrorBeginCheckedBlock,
        ErrorWritePort,
        ErrorEndCheckedBlock
    }

    public static class CommunicationResult {
        private final Result result;
        private final int code;

        public CommunicationResult(Result result, int code) {
            this.result = result;
            this.code = code;
        }

        public Result getResult() {
            return result;
        }

        /** 0 on success, the StarIOPortException error code on failure, -1 when the port never opened. */
        public int getCode() {
            return code;
        }
    }
}
