package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.hapi.HL7SupportInterface;

public interface MessageMediatorDispatcherInterface {

	/* Use the implement this class to determine the appropriate message mediator based
	 * upon the HL7Support object passed in to this method.  The implementation of this method must
	 * return a message mediator response based upon HL7Support object or throw an Exception
	 * to indicate to the invoked message mediator did not successfully process the request.
	 */
	public String dispatch(HL7SupportInterface hl7Support);
}
