package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.hapi.HL7SupportInterface;

public interface ResponseGeneratorInterface {

	/**
	 * Here though the values are specific, the clients requests drive the decisions about the contents.
	 * 
	 * @param hl7Support 
	 * @param ackCode
	 * @param errorText
	 * @param exception
	 * @return
	 */
	public String createResponse(
			HL7SupportInterface hl7Support,
			String ackCode,
			String errorText,
			Exception exception);
	
}
