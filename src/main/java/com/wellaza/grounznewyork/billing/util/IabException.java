package com.wellaza.grounznewyork.billing.util;

/**
* Exception thrown when something went wrong with in-app billing.
* An IabException has an associated IabResult (an error).
* To get the IAB result that caused this exception to be thrown,
call {@link #getResult()}.
*/
public class IabException extends Exception {
 IabResult mResult;
 public IabException(IabResult r) {
     this(r, null);
 }
 public IabException(int response, String message) {
     this(new IabResult(response, message));
 }
 /**
  * Uses the result's message as the exception message and keeps the result, so callers can read
  * its response code through getResult().
  */
 public IabException(IabResult r, Exception cause) {
     super(r.getMessage(), cause);
     mResult = r;
 }
 public IabException(int response, String message, Exception cause) {
     this(new IabResult(response, message), cause);
 }
 public IabResult getResult() { return mResult; }
}
