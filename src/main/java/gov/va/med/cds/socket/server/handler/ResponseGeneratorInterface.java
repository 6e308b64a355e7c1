package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.hapi.HL7SupportInterface;

/**
 * Builds the reply text returned to the client from the parsed request, response body, control id
 * and exception.
 */
public interface ResponseGeneratorInterface {

	/**
	 * Here though the values are specific, the clients requests drive the decisions about the contents.
	 * 
	 * @param hl7Support 
	 * @param response
	 * @param responseMessageControlId
	 * @param exception
	 * @return
	 */
	public String createResponse(
			HL7SupportInterface hl7Support,
			String response,
			String responseMessageControlId,
			Exception exception);
	
}
