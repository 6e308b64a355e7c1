/*
 * Holds a single MINA log level, which starts at NONE.
 */
package gov.va.med.cds.socket.server;

import org.apache.mina.filter.logging.LogLevel;

public class ServerLogLevel {

  private LogLevel testLogLevel = LogLevel.NONE;

}
