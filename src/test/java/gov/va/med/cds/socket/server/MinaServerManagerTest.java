package gov.va.med.cds.socket.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/** Starts the server as its start command does, with free ports, and talks to it as an MLLP client. */
public class MinaServerManagerTest {

  private static final String ERROR_RESPONSE = "\u000bBHS^~|\\&^VHA_HDR^^";
  private static int port;
  private static Connection jmsConnection;

  @BeforeClass
  public static void startServer() throws Exception {
    port = freePort();
    System.setProperty("socket.adapter.port", String.valueOf(port));
    System.setProperty("socket.adapter.jmx.port", String.valueOf(freePort()));
    System.setProperty("jms.broker.url", "tcp://localhost:" + freePort());
    System.setProperty("mina.log.level", "DEBUG");
    MinaServerManager.main(new String[0]);
    jmsConnection = new ActiveMQConnectionFactory(System.getProperty("jms.broker.url")).createConnection();
    jmsConnection.start();
  }

  @AfterClass
  public static void stopServersOverJmx() throws Exception {
    jmsConnection.close();
    ObjectName acceptor = new ObjectName("org.apache.mina.transport.socket.nio:type=acceptor,name=NioSocketAcceptor");
    assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(acceptor));
    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:"
        + System.getProperty("socket.adapter.jmx.port") + "/socketadapter");
    try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
      MBeanServerConnection connection = connector.getMBeanServerConnection();
      connection.invoke(new ObjectName("gov.va.med.cds.adapter.socket:name=ServerManager"), "stopServers", null, null);
    }
    assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(acceptor));
    try {
      new Socket("localhost", port).close();
      throw new AssertionError("the MLLP port is still bound");
    } catch (ConnectException expected) {
    }
  }

  @Test
  public void forwardsAMessageToTheQueueOfItsSendingApplication() throws Exception {
    String message = "MSH|^~\\&|HDRVTLS|500|HDR|200|20260101120000||ORU^R01|1|P|2.4\rPID|1||111";
    assertEquals("\u000bSUCCESS\u001c\r", send("\u000b" + message + "\u001c\r"));
    List<Message> queued = receive("HDRVTLS");
    assertEquals(1, queued.size());
    assertEquals(message, body(queued.get(0)));
    assertFalse(queued.get(0).getBooleanProperty("persistOriginalMessage"));
  }

  @Test
  public void deniesAValueOutsideTheAllowedListAndQueuesNothing() throws Exception {
    String message = "MSH|^~\\&|HDRVTLS|500|XYZ|200|20260101120000||ORU^R01|2|P|2.4\rPID|1||111";
    String response = send("\u000b" + message + "\u001c\r");
    assertTrue(response, response.startsWith(ERROR_RESPONSE + "HDRVTLS^500^"));
    assertTrue(response.endsWith("\rERR^OBR~~~100&SF\rBTS^0\u001c\r"));
    assertTrue(receive("HDRVTLS").isEmpty());
  }

  @Test
  public void answersFramesWithoutStartBlockAndUnparsableMessagesWithTheErrorResponse() throws Exception {
    assertTrue(send("MSH|^~\\&|HDRVTLS|500|HDR\u001c\r").startsWith(ERROR_RESPONSE + "^^"));
    assertTrue(send("\u000bMSH|^~\\&|HDRVTLS\u001c\r").startsWith(ERROR_RESPONSE + "^^"));
  }

  @Test
  public void splitsAnAltoonaLabBatchIntoOneMessageAPatient() throws Exception {
    String msh = "MSH^~|\\&^LA7LAB^503^HDR^200^20260101120000^^ORU~R01^3^P^2.4";
    String response = send("\u000b" + msh + "\rPID^1^^111\rOBX^1\rPID^2^^222\rOBX^1\u001c\r");
    assertEquals("\u000bSUCCESS\u001c\r", response);
    List<Message> queued = receive("LA7LAB");
    assertEquals(2, queued.size());
    assertEquals(msh + "\rPID^1^^111\rOBX^1", body(queued.get(0)));
    assertEquals(msh + "\rPID^2^^222\rOBX^1", body(queued.get(1)));
  }

  @Test
  public void closesAnIdleSession() throws Exception {
    try (Socket socket = new Socket("localhost", port)) {
      socket.setSoTimeout(10000);
      assertEquals(-1, socket.getInputStream().read());
    }
  }

  @Test
  public void setsEveryLevelOfTheLoggingFilterToTheDefaultLogLevel() throws Exception {
    Field field = MinaServerManager.class.getDeclaredField("applicationContext");
    field.setAccessible(true);
    NioSocketAcceptor acceptor = ((ApplicationContext) field.get(null)).getBean(NioSocketAcceptor.class);
    LoggingFilter filter = (LoggingFilter) acceptor.getFilterChain().get("loggingFilter");
    for (LogLevel level : new LogLevel[] { filter.getExceptionCaughtLogLevel(), filter.getMessageReceivedLogLevel(),
        filter.getMessageSentLogLevel(), filter.getSessionClosedLogLevel(), filter.getSessionCreatedLogLevel(),
        filter.getSessionIdleLogLevel(), filter.getSessionOpenedLogLevel() }) {
      assertEquals(LogLevel.DEBUG, level);
    }
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static String send(String frame) throws Exception {
    try (Socket socket = new Socket("localhost", port)) {
      socket.setSoTimeout(10000);
      socket.getOutputStream().write(frame.getBytes(StandardCharsets.ISO_8859_1));
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      InputStream in = socket.getInputStream();
      for (int b = in.read(); b != -1; b = in.read()) {
        response.write(b);
      }
      return response.toString("ISO-8859-1");
    }
  }

  private static List<Message> receive(String queue) throws Exception {
    List<Message> messages = new ArrayList<Message>();
    Session session = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
    for (Message message = consumer.receive(1000); message != null; message = consumer.receive(500)) {
      messages.add(message);
    }
    session.close();
    return messages;
  }

  private static String body(Message message) throws Exception {
    byte[] bytes = new byte[(int) ((BytesMessage) message).getBodyLength()];
    ((BytesMessage) message).readBytes(bytes);
    return new String(bytes, StandardCharsets.ISO_8859_1);
  }
}
