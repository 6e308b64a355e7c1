package gov.va.med.cds.exception;

import java.text.MessageFormat;

/**
 * Base of the exceptions of the socket adapter: the message names the error code and gives its text,
 * filled in with the custom values.
 */
public abstract class AbstractCdsBaseException extends RuntimeException {

  private static final long serialVersionUID = 2390471850178339467L;

  public AbstractCdsBaseException(ErrorCodeEnum errorCode) {
    this(errorCode, (Throwable) null);
  }

  public AbstractCdsBaseException(ErrorCodeEnum errorCode, Throwable cause) {
    this(errorCode, cause, new String[0]);
  }

  public AbstractCdsBaseException(ErrorCodeEnum errorCode, String... customMsgValues) {
    this(errorCode, null, customMsgValues);
  }

  public AbstractCdsBaseException(ErrorCodeEnum errorCode, Throwable cause, String... customMsgValues) {
    super(errorCode + ": " + MessageFormat.format(errorCode.getMessage(), (Object[]) customMsgValues), cause);
  }
}
