/*
 * Sends an HL7 message to the mediator keyed by its sending application and returns that
 * mediator's reply; an unknown or dead mediator raises DispatchException instead.
 */
package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.hapi.HL7SupportInterface;
import gov.va.med.mediator.client.messagemediator.MessageMediatorInterface;

import java.util.Map;

/**
 * Dispatches each message to the message mediator configured for its sending application (MSH-3).
 */
public class MessageMediatorDispatcher implements MessageMediatorDispatcherInterface {

  /**
   * Has to be set through the setter before dispatch runs, since dispatch reads it directly.
   */
  private Map<String, MessageMediatorInterface> sendingApplicationToMessageMediatorMap;

  @Override
  public String dispatch(HL7SupportInterface hl7Support) {
    // An HL7SupportException from reading MSH-3 passes through unchanged.
    String sendingApplication = hl7Support.getSendingApplication();
    MessageMediatorInterface messageMediator = sendingApplicationToMessageMediatorMap.get(sendingApplication);
    if (messageMediator == null) {
      throw new DispatchException(ErrorCodeEnum.MESSAGE_MEDIATOR_NOT_FOUND_EXCEPTION, sendingApplication);
    }
    // Checked after the lookup so a missing mediator and a dead one report different codes.
    if (!messageMediator.isAlive()) {
      throw new DispatchException(ErrorCodeEnum.MESSAGE_MEDIATOR_NOT_ALIVE_EXCEPTION, sendingApplication);
    }
    // Sends the original message text, not the parsed form.
    return messageMediator.processMessage(hl7Support.getMessage());
  }

  public void setSendingApplicationToMessageMediatorMap(
      Map<String, MessageMediatorInterface> sendingApplicationToMessageMediatorMap) {
    this.sendingApplicationToMessageMediatorMap = sendingApplicationToMessageMediatorMap;
  }
}
