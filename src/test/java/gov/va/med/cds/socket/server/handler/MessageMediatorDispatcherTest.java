/*
 * Checks the two failures of MessageMediatorDispatcher.dispatch, each a DispatchException with a
 * given message: a sending application (MSH-3) with no entry in the mediator map, and one whose
 * mediator reports that it is not alive.
 */
package gov.va.med.cds.socket.server.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import gov.va.med.cds.hapi.Hl7SupportHdrLegacy;
import gov.va.med.mediator.client.messagemediator.JmsMessageMediatorDelegate;
import gov.va.med.mediator.client.messagemediator.MessageMediatorInterface;

import java.util.Collections;

import org.junit.Test;

public class MessageMediatorDispatcherTest {

  private final MessageMediatorDispatcher dispatcher = new MessageMediatorDispatcher();

  @Test
  public void failsWithoutAMediatorForTheApplicationOrWithOneNotAlive() {
    // The anonymous subclass overrides only isAlive, so the dispatcher finds a mediator that is
    // registered but dead, and no broker is needed.
    MessageMediatorInterface deadMediator = new JmsMessageMediatorDelegate() {
      @Override
      public boolean isAlive() {
        return false;
      }
    };
    dispatcher.setSendingApplicationToMessageMediatorMap(Collections.singletonMap("HDRVTLS", deadMediator));
    // LA7LAB has no key in the one-entry map, which gives the not-found error; HDRVTLS maps to the
    // dead mediator, which gives the not-alive error.
    assertDispatchFails("MSH|^~\\&|LA7LAB|503|HDR|200|20260101||ORU^R01|1|P|2.4",
        "MESSAGE_MEDIATOR_NOT_FOUND_EXCEPTION: No message mediator is configured for the sending application LA7LAB.");
    assertDispatchFails("MSH|^~\\&|HDRVTLS|503|HDR|200|20260101||ORU^R01|1|P|2.4",
        "MESSAGE_MEDIATOR_NOT_ALIVE_EXCEPTION: The message mediator for the sending application HDRVTLS is not alive.");
  }

  /**
   * The message is parsed with Hl7SupportHdrLegacy before dispatch; fail is reached only when
   * dispatch returns normally.
   */
  private void assertDispatchFails(String message, String error) {
    try {
      dispatcher.dispatch(new Hl7SupportHdrLegacy(message));
      fail("dispatched");
    } catch (DispatchException e) {
      assertEquals(error, e.getMessage());
    }
  }
}
