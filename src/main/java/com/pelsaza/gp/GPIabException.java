/*
 * Exception carrying a GPIabResult; every constructor funnels into the two-argument one, which
 * uses the result's message as the exception message.
 */
package com.pelsaza.gp;

public class GPIabException extends Exception {
	GPIabResult mResult;

    public GPIabException(int response, String message) {
    	this(new GPIabResult(response, message));
    }
    public GPIabException(GPIabResult r) {
        this(r, null);
    }
    public GPIabException(int response, String message, Exception cause) {
        this(new GPIabResult(response, message), cause);
    }
    public GPIabException(GPIabResult r,
                               Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    /** Returns the GPIabResult. */
    public GPIabResult getResult() { return mResult; }
}
