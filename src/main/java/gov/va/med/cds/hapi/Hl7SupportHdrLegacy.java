package gov.va.med.cds.hapi;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.util.DateTimeUtil;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.parser.GenericModelClassFactory;
import ca.uhn.hl7v2.parser.ParserConfiguration;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

/**
 * HL7 support for the messages of the HDR legacy clients. Messages of any version and structure, with the
 * separators that MSH-1 and MSH-2 declare (the legacy ones are MSH^~|\&amp;^...), are parsed into generic
 * segments and read with a Terser.
 */
public class Hl7SupportHdrLegacy implements HL7SupportInterface {

  private static final PipeParser PARSER = new DefaultHapiContext(new ParserConfiguration(),
      ValidationContextFactory.noValidation(), new GenericModelClassFactory()).getPipeParser();

  private final String message;
  private final Terser terser;

  public Hl7SupportHdrLegacy(String message) throws HL7SupportException {
    this.message = message;
    try {
      this.terser = new Terser(PARSER.parse(message));
    } catch (Exception e) {
      throw new HL7SupportException(ErrorCodeEnum.HL7_SUPPORT_HAPI_PARSE_EXCEPTION, e);
    }
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public String getSendingApplication() throws HL7SupportException {
    return getMessageData("/MSH-3");
  }

  @Override
  public String getSendingFacility() throws HL7SupportException {
    return getMessageData("/MSH-4");
  }

  @Override
  public String getReceivingApplication() throws HL7SupportException {
    return getMessageData("/MSH-5");
  }

  @Override
  public String getMessageData(String terserSpec) throws HL7SupportException {
    try {
      return terser.get(terserSpec);
    } catch (HL7Exception e) {
      throw new HL7SupportException(ErrorCodeEnum.HL7_SUPPORT_HAPI_TERSE_EXCEPTION, e, terserSpec);
    }
  }

  @Override
  public String createMessageDateTime() {
    return DateTimeUtil.getCurrentDateTime("yyyyMMddHHmmssZ");
  }
}
