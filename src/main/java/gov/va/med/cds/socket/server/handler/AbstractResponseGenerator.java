package gov.va.med.cds.socket.server.handler;

/**
 * Base of the response generators that answer the socket clients.
 */
public abstract class AbstractResponseGenerator implements ResponseGeneratorInterface {
}
