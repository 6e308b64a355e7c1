package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.hapi.HL7SupportInterface;

public class ChdrLegacyResponseGenerator extends AbstractResponseGenerator {

  /* Produces error responses that look like the error's produced by the Windows CHDR application.
   * 
   * Any exception indicates an error condition.  In all other cases the message mediator creates
   * the response. 
   */
  @Override
  public String createResponse(HL7SupportInterface hl7Support, String response,
      String responseMessageControlId, Exception exception) {
    
    if (exception == null) {
      //Bypasses all post processing
      return response;
    }    
    
    // Build error response messages based upon currently set conventions
    return createErrorResponse(hl7Support);
  }

  public String createErrorResponse(HL7SupportInterface hl7Support) {
    // Fields that cannot be read from the message are left empty
    String sendingApplication = "";
    String sendingFacility = "";
    String messageDateTime = "";

    try {
      sendingApplication = hl7Support.getSendingApplication();
    } catch (Exception e) {
    }
    try {
      sendingFacility = hl7Support.getSendingFacility();
    } catch (Exception e) {
    }
    try {
      messageDateTime = hl7Support.createMessageDateTime();
    } catch (Exception e) {
    }
    return String.format("BHS^~|\\&^VHA_HDR^^%s^%s^%s\rERR^OBR~~~100&SF\rBTS^0",
        sendingApplication, sendingFacility, messageDateTime);
  }

}
