/*
 * Plain holder whose snake_case fields carry the enrollment reply's JSON keys exactly as named, so
 * a renamed field would no longer be filled.
 */
package com.elvenor.advlib.__remote__.business.tblite;

/**
 * Response of the post-click enrollment report: ltao_enrollment_report_response on success,
 * error_response otherwise.
 */
public class TBLiteClickResponse {

    private LtaoEnrollmentReportResponseBean ltao_enrollment_report_response;
    private ErrorResponseBean error_response;

    public LtaoEnrollmentReportResponseBean getLtao_enrollment_report_response() {
        return ltao_enrollment_report_response;
    }

    public ErrorResponseBean getError_response() {
        return error_response;
    }

    public static class LtaoEnrollmentReportResponseBean {

        private boolean is_success;
        private String request_id;

        /**
         * Reads false both when the report failed and when the key was absent, because a boolean
         * field left unset keeps its default false.
         */
        public boolean isIs_success() {
            return is_success;
        }

        public String getRequest_id() {
            return request_id;
        }
    }

    /**
     * Only logged, as JSON.
     */
    public static class ErrorResponseBean {

        private int code;
        private String msg;
    }
}
