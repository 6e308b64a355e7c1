/*
 * Carries an error code, looked up by its enum constant name, up to the shared CDS base exception.
 */
package gov.va.med.cds.aspects.exception;

import gov.va.med.cds.exception.AbstractCdsBaseException;
import gov.va.med.cds.exception.ErrorCodeEnum;

@SuppressWarnings("serial")
public class ReplaceTestException extends AbstractCdsBaseException {

	public ReplaceTestException(String errorCode) {
		// Enum valueOf throws IllegalArgumentException for a name that matches no constant and
		// NullPointerException for null, before the base constructor runs.
		super(ErrorCodeEnum.valueOf(errorCode));
	}

}
