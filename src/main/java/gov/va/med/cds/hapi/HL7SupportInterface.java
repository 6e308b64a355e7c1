package gov.va.med.cds.hapi;

/**
 * Read access to the fields of an HL7 message received by the socket adapter.
 */
public interface HL7SupportInterface {

  /** @return the HL7 message text as it was received */
  public String getMessage();

  /** @return MSH-3 */
  public String getSendingApplication() throws HL7SupportException;

  /** @return MSH-4 */
  public String getSendingFacility() throws HL7SupportException;

  /** @return MSH-5 */
  public String getReceivingApplication() throws HL7SupportException;

  /**
   * @param terserSpec a HAPI Terser path such as /MSH-5
   * @return the value at that path, or null where the message holds none
   */
  public String getMessageData(String terserSpec) throws HL7SupportException;

  /** @return the current date and time as an HL7 date-time */
  public String createMessageDateTime();
}
