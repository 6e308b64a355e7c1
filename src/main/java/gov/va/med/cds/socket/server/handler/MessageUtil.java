package gov.va.med.cds.socket.server.handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a batch of HL7 segments into one message a patient.
 */
public class MessageUtil {

  private static final String SEGMENT_SEPARATOR = "\r";

  /**
   * @param message the HL7 message, segments separated by carriage returns
   * @param msh its MSH segment
   * @return a message a patient: the MSH segment (with any segments before the first PID), then a PID and
   *         the segments after it up to the next PID; the whole message when it holds no PID
   */
  public List<String> extractHl7Messages(String message, String msh) {
    List<String> hl7Messages = new ArrayList<String>();
    StringBuilder header = new StringBuilder(msh);
    StringBuilder patient = null;
    for (String segment : message.split(SEGMENT_SEPARATOR)) {
      if (segment.equals(msh)) {
        continue;
      }
      if (segment.startsWith("PID")) {
        if (patient != null) {
          hl7Messages.add(patient.toString());
        }
        patient = new StringBuilder(header);
      }
      (patient == null ? header : patient).append(SEGMENT_SEPARATOR).append(segment);
    }
    hl7Messages.add((patient == null ? header : patient).toString());
    return hl7Messages;
  }
}
