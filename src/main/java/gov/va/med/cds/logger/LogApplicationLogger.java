package gov.va.med.cds.logger;

import org.apache.commons.logging.Log;

/**
 * Logs the application's errors to a commons-logging Log.
 */
public class LogApplicationLogger implements ApplicationLoggerInterface {

  private final Log log;

  public LogApplicationLogger(Log log) {
    this.log = log;
  }

  @Override
  public void logMessage(String message, Exception exception) {
    log.error(message, exception);
  }
}
