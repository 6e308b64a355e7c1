/*
 * Carries an error code, with an optional cause and optional values for the message text, up to
 * the shared CDS base exception. Each of the four constructors forwards its arguments to the
 * matching base constructor.
 */
package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

public class DispatchException extends AbstractCdsBaseException {

  private static final long serialVersionUID = 8310605247070003442L;

  public DispatchException(ErrorCodeEnum errorCode) {
    super(errorCode);
  }

  public DispatchException(ErrorCodeEnum errorCode, String... customMsgValues) {
    super(errorCode, customMsgValues);
  }

  public DispatchException(ErrorCodeEnum errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  /**
   * Values given after the cause fill the message text, while the cause stays attached for the
   * stack trace.
   */
  public DispatchException(ErrorCodeEnum errorCode, Throwable cause, String... customMsgValues) {
    super(errorCode, cause, customMsgValues);
  }

}
