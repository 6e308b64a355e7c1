/*
 * Handles each connection as one request and one reply: messageReceived copies the inbound bytes,
 * MLLP-decodes them, parses HL7, validates access and dispatches to a mediator. Whatever happens,
 * the response generator builds a reply from the mediator result or the caught exception.
 * sendResponse frames the reply and closes the session once it is written. When lab processing is
 * on, a lab message from the ALTONA_SITE facility is split into several HL7 messages, and each one
 * is dispatched in turn.
 */
package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.MllpIllegalEncodingException;
import gov.va.med.cds.hapi.HL7SupportException;
import gov.va.med.cds.hapi.HL7SupportInterface;
import gov.va.med.cds.hapi.HL7Utility;
import gov.va.med.cds.hapi.Hl7SupportHdrLegacy;
import gov.va.med.cds.logger.ApplicationLoggerInterface;
import gov.va.med.cds.logger.LogApplicationLogger;
import gov.va.med.cds.util.MllpUtil;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Registered into a MINA IoService as an Event Handler (or callback)
 */

public class MinaMllpHandler extends IoHandlerAdapter {

  // Loggers
  private static Log LOGGER = LogFactory.getLog(MinaMllpHandler.class);

  /**
   * Session attribute key, qualified by the class name; it is set to 0 when a session is created.
   */
  public static final String INDEX_KEY = MinaMllpHandler.class.getName()
      + ".INDEX";
  
  /**
   * Matched within characters 16 to 18 of the MSH line by isAltonaLabMessage.
   */
  public static final String ALTONA_SITE = "503";
  /**
   * Matched within the first 15 characters of the MSH line by isLabMessage.
   */
  public static final String LAB_MSG  = "LA7LAB";
  
  
  /**
   * The validator, dispatcher and generator must all be injected; messageReceived calls them
   * without null checks.
   */
  AccessValidatorInterface accessValidator = null;
  MessageMediatorDispatcherInterface messageMediatorDispatcher = null;
  ResponseGeneratorInterface responseGenerator = null;
  
  MessageUtil messageUtil = null;
  
  /**
   * Defaults to false, which sends every message down the single-message path.
   */
  boolean processLabMessage ;

  public boolean isProcessLabMessage() {
    return processLabMessage;
  }

  public void setProcessLabMessage(boolean processLabMessage) {
    this.processLabMessage = processLabMessage;
  }

  public void setMessageUtil(MessageUtil messageUtil) {
    this.messageUtil = messageUtil;
  }

  public ApplicationLoggerInterface appLogger = new LogApplicationLogger(
      LOGGER);

  public MinaMllpHandler() {
    super();

  }

  public void setResponseGenerator(ResponseGeneratorInterface responseGenerator) {
    this.responseGenerator = responseGenerator;
  }

  public void setMessageMediatorDispatcher(
      MessageMediatorDispatcher messageMediatorDispatcher) {
    this.messageMediatorDispatcher = messageMediatorDispatcher;
  }

  public void setAccessValidator(AccessValidatorInterface accessValidator) {
    this.accessValidator = accessValidator;
  }

  /**
   * Only the cause's message text is logged, wrapped in a new Exception.
   */
  public void exceptionCaught(IoSession session, Throwable cause)
      throws Exception {
    appLogger.logMessage("Fatal Error occured processing message.",
        new Exception(cause.getMessage()));

  }

  public void sessionCreated(IoSession session) throws Exception {
    session.setAttribute(INDEX_KEY, 0);
  }

  public void messageReceived(IoSession session, Object message)
      throws Exception {
    String mediatorResponse = null;
    Exception exception = null;
    HL7SupportInterface hl7Support = null;
    ByteBuffer decodedBytes = null;
    String responseMessageControlId = null;
    try {
      // Copies with absolute get and put from index 0 up to limit, so the IoBuffer's position is
      // neither read nor changed.
      ByteBuffer buffer = ByteBuffer.allocate(((IoBuffer) message).limit());
      int index = 0;
      do {
        buffer.put(index, ((IoBuffer) message).get(index));
        index++;
      } while (index < ((IoBuffer) message).limit());

     if (LOGGER.isDebugEnabled()){
       LOGGER.debug("Message Received : " + new String(buffer.array()));
    }
      // Decodes from ISO-8859-1 to the platform charset; a null result is turned into
      // BufferUnderflowException and reported through the general catch.
      decodedBytes = MllpUtil.decode(new ByteBuffer[] { buffer },
          Charset.forName("ISO-8859-1"), Charset.defaultCharset());
      if (decodedBytes == null){
        throw new BufferUnderflowException();
      }
      

      String msg = new String(decodedBytes.array()).trim();
      String msh = getMshSegment(msg);
       // The lab checks run only when processLabMessage is true. If no MSH line is found, msh is
       // null and the check throws into the general catch.
       if (isProcessLabMessage() && (isLabMessage(msh) && (isAltonaLabMessage(msh)))){
        List <String> hl7Msgs = messageUtil.extractHl7Messages(msg, msh);
        // Each message gets its own control id, validation and dispatch, but only the last
        // mediatorResponse and hl7Support reach the reply. An exception stops the remaining
        // messages.
        for(String hl7Msg : hl7Msgs) {
          hl7Support = new Hl7SupportHdrLegacy(hl7Msg);
          responseMessageControlId = createMessageControlId();
          accessValidator.validateAccess(hl7Support);
          mediatorResponse = messageMediatorDispatcher.dispatch(hl7Support);
        }
      } else {
        hl7Support = new Hl7SupportHdrLegacy(msg);
        responseMessageControlId = createMessageControlId();
        accessValidator.validateAccess(hl7Support);
        mediatorResponse = messageMediatorDispatcher.dispatch(hl7Support);
      }
    } catch (MllpIllegalEncodingException mle) {
      exception = mle;
      appLogger.logMessage("Error occured decoding message.", mle);
    } catch (HL7SupportException hse) {
      exception = hse;
      appLogger.logMessage("Error occured creating hl7 traslation support.",
          hse);
    } catch (AccessValidatorException ave) {
      exception = ave;
      appLogger.logMessage(
          "Error occured validating message. Access to message mediator denied.",
          ave);
    } catch (DataBaseAccessException dae) {
      exception = dae;
      appLogger.logMessage("Error connecting to database", dae);
    } catch (DispatchException mde) {
      exception = mde;
      appLogger.logMessage("Error occured processing message.", mde);
    } catch (Exception e) {
      exception = e;
      appLogger.logMessage("Fatal Error occured processing message.", e);
    }

    // Always called, so every message gets a reply. hl7Support is null when parsing failed before
    // it was built.
    String response = responseGenerator.createResponse(hl7Support,
        mediatorResponse, responseMessageControlId, exception);

    sendResponse(response, session);

  }

  private void sendResponse(String response, IoSession session)
      throws IOException {
    // The reply's bytes go from the platform charset to ISO-8859-1 inside the MLLP framing.
    byte[] byteArray = MllpUtil.encode(ByteBuffer.wrap(response.getBytes()),
        Charset.defaultCharset(), Charset.forName("ISO-8859-1")).array();
    IoBuffer ioBuffer = IoBuffer.allocate(byteArray.length);
    ioBuffer.setAutoExpand(true);
    ioBuffer.setAutoShrink(true);
    ioBuffer.put(byteArray);
    ioBuffer.flip();
    
    // Write response back to client
    session.write(ioBuffer);
    // close(false) lets the pending write flush before closing, so each connection carries one
    // reply.
    session.close(false);

  }

  /**
   * @return the generated message control id
   * @throws DataBaseAccessException
   * 
   */
  private String createMessageControlId() throws DataBaseAccessException {
    // Any Throwable, including Errors, becomes a DataBaseAccessException, which messageReceived
    // logs as a database connection error.
    try {
      return HL7Utility.createMessageControlId();
    } catch (Throwable e) {
      throw new DataBaseAccessException(
          ErrorCodeEnum.DATABASE_ACCESS_EXCEPTION, e);
    }
  }

  public void sessionIdle(IoSession session, IdleStatus status)
      throws Exception {
    
    // Fires after the configured idle time and drops the connection without a reply.
    session.close(false);
  }

  @Override
  public void messageSent(IoSession session, Object message) throws Exception {
    super.messageSent(session, message);
    
  }
  
  private String getMshSegment(String hl7Message){
    String line = null;
    String msh = null;
    // Scanner treats \r as a line end, so each HL7 segment is one line. The result is the first
    // segment starting with "MSH", or null.
    Scanner scanner = new Scanner(hl7Message);
    while (scanner.hasNextLine()){
        line = scanner.nextLine();
        if (line.startsWith("MSH")){
          msh = line;
          break;
        }
    }
    scanner.close();
    return msh;
  }
  
  private boolean isLabMessage(String msh){
    // Throws StringIndexOutOfBoundsException if the MSH line has fewer than 15 characters.
    return msh.substring(0,15).contains(LAB_MSG);
  }
  
  private boolean isAltonaLabMessage(String msh){
    // Requires at least 19 characters in the MSH line.
    return msh.substring(16,19).contains(ALTONA_SITE);
  }
}
