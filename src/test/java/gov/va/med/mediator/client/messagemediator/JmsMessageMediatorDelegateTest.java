/*
 * Runs JmsMessageMediatorDelegate against an embedded, non-persistent ActiveMQ broker started once
 * for the class. The test then reads back what was queued through JmsTemplates on the same queues.
 * The cases cover TIU notes routed by receiving application, or else by sending application, with
 * MSA-2 as the JMS correlation id. They also cover HDR vitals for HTH HDR going to their own
 * queue, every DOD message going to CHDR_QUEUE, and the errorSection answer when no template fits.
 */
package gov.va.med.mediator.client.messagemediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Message;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

public class JmsMessageMediatorDelegateTest {

  private static BrokerService broker;
  private static ActiveMQConnectionFactory connectionFactory;
  private final JmsMessageMediatorDelegate mediator = new JmsMessageMediatorDelegate();

  @BeforeClass
  public static void startBroker() throws Exception {
    broker = new BrokerService();
    broker.setBrokerName("mediatortest");
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.start();
    // create=false makes the vm transport connect to the broker started above instead of creating
    // one of its own, so the broker has to be started first.
    connectionFactory = new ActiveMQConnectionFactory("vm://mediatortest?create=false");
  }

  @AfterClass
  public static void stopBroker() throws Exception {
    broker.stop();
  }

  public JmsMessageMediatorDelegateTest() {
    Map<String, JmsTemplate> templates = new HashMap<String, JmsTemplate>();
    // Each key equals the default destination of its template, so a test can read back a routed
    // message through a template built with the same name.
    for (String queue : new String[] { "TIUHL7", "HDRTIU", "HDRVTLS-HTH", "CHDR_QUEUE" }) {
      templates.put(queue, template(queue));
    }
    mediator.setSendingApplicationToJmsTemplateMap(templates);
    // VHA is the default for each test; JUnit builds a new instance for each test method, so the
    // DOD setting in one test does not reach the others.
    mediator.setSendingOrganization("VHA");
  }

  @Test
  public void routesATiuNoteByItsReceivingApplicationWithMsa2AsCorrelationId() throws Exception {
    String note = "MSH|^~\\&|TIUHL7|500|HDRTIU|200|20260101||ACK^A01|1|P|2.4\rMSA|AA|ORIG42";
    // Routed by MSH-5 HDRTIU; passing true for persistOriginalMessage sets the message property of
    // that name, and MSA-2 ORIG42 becomes the correlation id.
    assertEquals(JmsMessageMediatorDelegate.SUCCESS, mediator.processMessage(note, true));
    Message message = template("HDRTIU").receive();
    assertEquals("ORIG42", message.getJMSCorrelationID());
    assertTrue(message.getBooleanProperty("persistOriginalMessage"));
  }

  @Test
  public void routesATiuNoteWithoutReceivingApplicationQueueBySendingApplication() throws Exception {
    // No template has the key HDR (MSH-5), so the note falls back to the queue of its sending
    // application, TIUHL7; this is the one-argument form of processMessage.
    assertEquals("SUCCESS", mediator.processMessage("MSH|^~\\&|TIUHL7|500|HDR|200\rMSA|AA|ORIG43"));
    assertEquals("ORIG43", template("TIUHL7").receive().getJMSCorrelationID());
  }

  @Test
  public void routesHdrVitalsForHthToTheirOwnQueue() throws Exception {
    // Legacy separators, with ^ between fields; MSH-3 HDRVTLS together with MSH-5 HTH HDR selects
    // the HDRVTLS-HTH queue.
    assertEquals("SUCCESS", mediator.processMessage("MSH^~|\\&^HDRVTLS^500^HTH HDR^200"));
    assertNotNull(template("HDRVTLS-HTH").receive());
  }

  @Test
  public void putsEveryDodMessageOnChdrQueue() throws Exception {
    mediator.setSendingOrganization("DOD");
    assertEquals("SUCCESS", mediator.processMessage("MSH|^~\\&|ANY|500|HDR|200"));
    assertNotNull(template("CHDR_QUEUE").receive());
  }

  @Test
  public void answersAnErrorSectionWhenNoTemplateFits() {
    String response = mediator.processMessage("MSH|^~\\&|UNKNOWN|500|HDR|200");
    // The error text ends with a time stamp, matched by form, eight digits, a dot and six digits,
    // rather than by value.
    assertTrue(response, response.matches("<errorSection>CDS-Socket-Facade: Error sending message to queue\\. "
        + "\\d{8}\\.\\d{6} </errorSection>"));
  }

  private static JmsTemplate template(String queue) {
    JmsTemplate template = new JmsTemplate(connectionFactory);
    template.setDefaultDestinationName(queue);
    // receive waits up to five seconds and then returns null, so a message that was never queued
    // fails the assertions instead of hanging the test.
    template.setReceiveTimeout(5000);
    return template;
  }
}
