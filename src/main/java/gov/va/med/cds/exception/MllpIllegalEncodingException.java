/*
 * Thrown when the bytes lack the MLLP start block; it takes only a code, with no cause or values.
 */
package gov.va.med.cds.exception;

public class MllpIllegalEncodingException extends AbstractCdsBaseException {

  private static final long serialVersionUID = -3207685914411093652L;

  public MllpIllegalEncodingException(ErrorCodeEnum errorCode) {
    super(errorCode);
  }
}
