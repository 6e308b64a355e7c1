/*
 * Names each error of the socket adapter and holds its text; AbstractCdsBaseException fills the
 * text's placeholders from the thrower's values with MessageFormat and puts the constant's name in
 * front, as in "MLLP_ILLEGAL_ENCODING_EXCEPTION: The message does not begin with the MLLP start
 * block."
 */
package gov.va.med.cds.exception;

/**
 * The error codes of the socket adapter. Each text may hold the custom values of its thrower as {0}, {1}, ...
 */
public enum ErrorCodeEnum {

  HL7_SUPPORT_HAPI_PARSE_EXCEPTION("The HL7 message could not be parsed."),
  HL7_SUPPORT_HAPI_TERSE_EXCEPTION("The value at {0} could not be read from the HL7 message."),
  SOCKET_ADAPTER_ACCESS_DENIED_EXCEPTION("Access denied: the value {0} is not allowed at {1}."),
  /**
   * The values are used out of order, so the thrower passes both values first and then both
   * locations: values "A", "B", "X", "Y" give "... combination of A at X and B at Y."
   */
  SOCKET_ADAPTER_ACCESS_DENIED_EXCEPTION_COMBINATION(
      "Access denied: no values are allowed for the combination of {0} at {2} and {1} at {3}."),
  SOCKET_ADAPTER_ACCESS_UNEXPECTED_EXCEPTION("An unexpected error occurred validating access."),
  DATABASE_ACCESS_EXCEPTION("The message control id could not be created."),
  MLLP_ILLEGAL_ENCODING_EXCEPTION("The message does not begin with the MLLP start block."),
  MESSAGE_MEDIATOR_NOT_FOUND_EXCEPTION("No message mediator is configured for the sending application {0}."),
  MESSAGE_MEDIATOR_NOT_ALIVE_EXCEPTION("The message mediator for the sending application {0} is not alive.");

  private final String message;

  private ErrorCodeEnum(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
