/*
 * Outcome of an operation, carrying a success flag, an error message, a response body and a
 * status. The two chaining setters also set the flag: setErrorMessage marks failure and
 * setResponse marks success, so whichever is called last decides getIsSuccess.
 */
package com.ixvovia.importExportUtility.model;

public class Response {
    private boolean isSuccess;
    private String errorMessage;
    private String response;
    private String status;

    /**
     * A bare Response counts as a failure until setResponse is called.
     */
    public Response() {
        this.isSuccess = false;
    }

    public Response(boolean isSuccess, String errorMessage, String status) {
        this.isSuccess = isSuccess;
        this.errorMessage = errorMessage;
        this.setStatus(status);
    }

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Response setErrorMessage(String errorMessage) {
        this.isSuccess = false;
        this.errorMessage = errorMessage;
        return this;
    }

    public String getResponse() {
        return response;
    }

    public Response setResponse(String response) {
        this.isSuccess = true;
        this.response = response;
        return this;
    }

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
