package gov.va.med.cds.socket.server.handler;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.hapi.HL7SupportException;
import gov.va.med.cds.hapi.HL7SupportInterface;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class checks whether the facades access is allowed.  The trusted list of clients is provided by the
 * allowableParameterValues property.  All others are denied.
 */
public class MllpAccessValidator implements AccessValidatorInterface {

	private static Log logger =
		LogFactory.getLog(MllpAccessValidator.class);

	/**
	 * This is a map of maps operating this way.  The first key differentiates which clients are allowed based upon the
	 * sending application.  The value is a map of sequence locations to an allowable list of values.
	 */
	private Map<String, Map<String, List<String>>> allowableParameterValues = null;

	/**
	 * See private checkAccess method for details.
	 */
	@Override
	public void validateAccess(HL7SupportInterface hl7Support) {
		checkAccess(hl7Support);
	}

	/**
	 * Returns normally when access is allowed; any problem is reported by throwing.
	 *  
	 * @param hl7Support the parsed request
	 * @throws AccessValidatorException if access is denied or the request cannot be checked
	 */
	private void checkAccess(HL7SupportInterface hl7Support) throws AccessValidatorException {

		// Wrapping the whole check reports any other failure, such as a NullPointerException from
		// an unset map or a location with no list, as SOCKET_ADAPTER_ACCESS_UNEXPECTED_EXCEPTION.
		try {

			if(hl7Support == null) {
				// es. something went terribly wrong in parsing.
				throw new AccessValidatorException(ErrorCodeEnum.HL7_SUPPORT_HAPI_PARSE_EXCEPTION);
			}

			//
			// Get the sending application value
			//
			String sendingApplication = hl7Support.getSendingApplication();

			//
			// Check that a list of allowable parameters for the MSH-3 has been defined...
			//
			Map<String, List<String>> clientSpecificAllowableParameterValues =
				allowableParameterValues.get(sendingApplication);

			// A sending application with no entry is denied outright, and the error names both
			// MSH-3 and MSH-5 from the request.
			if(clientSpecificAllowableParameterValues == null) {
				String valueInReq = hl7Support.getSendingApplication();
				String receivingValueInReq = hl7Support.getReceivingApplication();
				String spec = "/MSH-3";
				String secondSpec = "/MSH-5";

				// This client is not allowed.
				throw new AccessValidatorException(
					ErrorCodeEnum.SOCKET_ADAPTER_ACCESS_DENIED_EXCEPTION_COMBINATION, 
					valueInReq, 
					receivingValueInReq, 
					spec,
					secondSpec);
			}

			//
			// Validate each parameter that has been set for the specific client.
			//
			Set<String> terserStrings = clientSpecificAllowableParameterValues.keySet();

			// Every configured location must pass. A client mapped to an empty map has nothing
			// checked and is allowed.
			for (String spec : terserStrings) {
				try {
					String valueInReq = hl7Support.getMessageData(spec);
					if(valueInReq == null){
						// null or empty this value didn't exist in request.  Set as empty BUT not allowed.
						logger.warn("No value found for sequence: "+spec);
						// A missing value is compared as "", so it passes only when "" is itself
						// listed as allowed.
						valueInReq = "";
					}

					List<String> allowedValues = clientSpecificAllowableParameterValues.get(spec);

					boolean isAllowable = false;
					//
					// Iterate through until found value and set bit, breaking for efficiency.
					//
					for(String val : allowedValues){
						// Matching is exact and case-sensitive, and the first hit is enough.
						if(valueInReq.equals(val)){
							isAllowable = true;
							break;
						}
					}

					if(isAllowable == false){
						logger.error("Value "+valueInReq+" not allowed at sequence "+spec);
						throw new AccessValidatorException(
								ErrorCodeEnum.SOCKET_ADAPTER_ACCESS_DENIED_EXCEPTION,
								valueInReq,
								spec);
					}

				} catch (HL7SupportException e) {
					// If terse has a problem something is very wrong.  Log as such and bail.
					throw new AccessValidatorException(
						ErrorCodeEnum.HL7_SUPPORT_HAPI_TERSE_EXCEPTION,
						e,
						// This is the specific failure point, which will be logged.
						spec);
				}
			}

			// If you exit here, you passed all tests for access.

		} catch (AccessValidatorException ave)  {
			// Rethrown unchanged so the specific deny codes are not rewrapped by the generic
			// handler below.
			throw ave;
		} catch (Exception ex) {
			throw new AccessValidatorException(
				ErrorCodeEnum.SOCKET_ADAPTER_ACCESS_UNEXPECTED_EXCEPTION,
				ex);
		}
	}

	
	/** 
	 * The following is the spring controlled properties setter.
	 * 
	 * The map is keyed by client (sending application) values; each value maps a field location to the list
	 * of values allowed there.
	 */
	public void setAllowableParameterValues(Map<String, Map<String, List<String>>> allowableParameterValues) {
		// The map is used as given. Requests checked before this is set fail as unexpected
		// exceptions.
		this.allowableParameterValues = allowableParameterValues;
	}


}
