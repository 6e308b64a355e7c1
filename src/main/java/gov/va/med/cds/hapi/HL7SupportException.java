/*
 * Reports a failure to parse or read an HL7 message and keeps the HAPI exception as the cause.
 */
package gov.va.med.cds.hapi;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

public class HL7SupportException extends AbstractCdsBaseException {

  private static final long serialVersionUID = 5725893165390473328L;

  public HL7SupportException(ErrorCodeEnum errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  /**
   * The values fill the code's placeholders, such as the terser spec for {0}.
   */
  public HL7SupportException(ErrorCodeEnum errorCode, Throwable cause, String... customMsgValues) {
    super(errorCode, cause, customMsgValues);
  }
}
