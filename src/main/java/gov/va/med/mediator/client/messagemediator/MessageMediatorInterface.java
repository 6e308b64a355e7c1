package gov.va.med.mediator.client.messagemediator;

/**
 * A message mediator hands an HL7 message on to the back end and answers with the response for the client.
 */
public interface MessageMediatorInterface {

  public boolean isAlive();

  public String processMessage(String hl7MessageRequest);

  public String processMessage(String hl7MessageRequest, Boolean persistOriginalMessage);
}
