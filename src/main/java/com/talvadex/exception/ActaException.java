/*
 * Unchecked exception carrying an error code and a message, where getMessages and getError return
 * the same values as getErrorMsg and getCodeError.
 */
package com.talvadex.exception;

public class ActaException extends RuntimeException {

    private String codeError;
    private String errorMsg;

    public ActaException(String code, String errorMsg) {
        // Passing errorMsg to super makes getMessage return the same text as getErrorMsg.
        super(errorMsg);
        this.codeError = code;
        this.errorMsg = errorMsg;
    }

    /**
     * Leaves both the code and the message null.
     */
    public ActaException() {
        super();
    }

    public String getCodeError() {
        return codeError;
    }

    public void setCodeError(String codeError) {
        this.codeError = codeError;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
    public String getMessages(){
        return errorMsg;
    }
    public String getError(){
        return codeError;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
