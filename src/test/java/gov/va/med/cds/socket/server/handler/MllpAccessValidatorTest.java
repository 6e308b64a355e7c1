/*
 * Tests two denials of MllpAccessValidator.validateAccess, each an AccessValidatorException with
 * an exact message: a sending application without allowed values, and a null HL7 support object.
 */
package gov.va.med.cds.socket.server.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import gov.va.med.cds.hapi.HL7SupportInterface;
import gov.va.med.cds.hapi.Hl7SupportHdrLegacy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MllpAccessValidatorTest {

  private final MllpAccessValidator validator = new MllpAccessValidator();

  public MllpAccessValidatorTest() {
    // Only HDRVTLS gets allowed values: at /MSH-5 it may send HDR or HTH HDR.
    Map<String, List<String>> allowed = Collections.singletonMap("/MSH-5", Arrays.asList("HDR", "HTH HDR"));
    validator.setAllowableParameterValues(Collections.singletonMap("HDRVTLS", allowed));
  }

  @Test
  public void deniesAnApplicationWithNoAllowedValuesAndAMessageThatWasNotParsed() {
    // LA7LAB has no entry, so it is denied even though its MSH-5 value, HDR, is allowed for
    // HDRVTLS; the message names both values and their paths.
    assertDenied(new Hl7SupportHdrLegacy("MSH|^~\\&|LA7LAB|503|HDR|200|20260101||ORU^R01|1|P|2.4"),
        "SOCKET_ADAPTER_ACCESS_DENIED_EXCEPTION_COMBINATION: Access denied: no values are allowed for the "
            + "combination of LA7LAB at /MSH-3 and HDR at /MSH-5.");
    // Null is passed where no parsed message exists, and the validator answers with the parse
    // error code.
    assertDenied(null, "HL7_SUPPORT_HAPI_PARSE_EXCEPTION: The HL7 message could not be parsed.");
  }

  private void assertDenied(HL7SupportInterface hl7Support, String message) {
    try {
      validator.validateAccess(hl7Support);
      fail("access allowed");
    } catch (AccessValidatorException e) {
      assertEquals(message, e.getMessage());
    }
  }
}
