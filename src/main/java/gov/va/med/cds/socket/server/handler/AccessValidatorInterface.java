package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.hapi.HL7SupportInterface;

public interface AccessValidatorInterface {

	/* Use this class for determining if the client is authorized to make a requests. It is possible
	 * that the authorization can initially be based upon the ipAddress (or qualifier) of the client.  Further filtering
	 * of requests can be based upon the HL7 message type and other elements contained in the HL7 message protocol.
	 * 
	 * This class should throw an AccessValidatorException if the message should be rejected.  Unless the message is completely bogus the 
	 * request should be handle as normally sent/received or the invoked message mediator should send an error response.
	 */
	
	public void validateAccess(HL7SupportInterface hl7Support);
}
