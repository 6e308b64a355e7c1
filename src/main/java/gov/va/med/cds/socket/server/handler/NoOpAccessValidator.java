package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.hapi.HL7SupportInterface;

/**
 * Default validator that allows everything, so that an AccessValidator need not be a mandatory field for spring.
 */
public class NoOpAccessValidator implements AccessValidatorInterface {
	@Override
	public void validateAccess(HL7SupportInterface hl7Support) {
		// no Operation.
	}
}
