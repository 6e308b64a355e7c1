/*
 * Carries an error code, with an optional cause and optional values for the message text, up to
 * the shared CDS base exception. Each constructor only forwards its arguments, leaving message
 * formatting to the base class.
 */
package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

public class DataBaseAccessException extends AbstractCdsBaseException{

	private static final long serialVersionUID = -1861014450645700799L;

	public DataBaseAccessException(ErrorCodeEnum errorCode) {
		super(errorCode);
	}

	public DataBaseAccessException(ErrorCodeEnum errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	/**
	 * Calling with just a code and strings picks the varargs overload below instead.
	 */
	public DataBaseAccessException(ErrorCodeEnum errorCode, Throwable cause, String... customMsgValues) {
			super(errorCode, cause, customMsgValues);
	}

	public DataBaseAccessException(ErrorCodeEnum errorCode, String... customMsgValues) {
		super(errorCode,customMsgValues);
	}
}
