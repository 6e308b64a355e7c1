/*
 * Receives an application error as a message with the exception behind it.
 */
package gov.va.med.cds.logger;

public interface ApplicationLoggerInterface {

  public void logMessage(String message, Exception exception);
}
