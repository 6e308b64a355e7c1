/*
 * Carries an error code, with an optional cause and optional values for the message text, up to
 * the shared CDS base exception. Each constructor passes its arguments through unchanged, so all
 * message building happens in the base class.
 */
package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

public class AccessValidatorException extends AbstractCdsBaseException{

	private static final long serialVersionUID = -8672387779389376946L;

	public AccessValidatorException(ErrorCodeEnum errorCode) {
		super(errorCode);
	}

	public AccessValidatorException(ErrorCodeEnum errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	/**
	 * The custom message values come last as varargs, so a cause must be given before them when
	 * both are wanted.
	 */
	public AccessValidatorException(ErrorCodeEnum errorCode, Throwable cause, String... customMsgValues) {
			super(errorCode, cause, customMsgValues);
	}

	public AccessValidatorException(ErrorCodeEnum errorCode, String... customMsgValues) {
		super(errorCode,customMsgValues);
	}
}
