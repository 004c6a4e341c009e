/*
 * Carries the outcome of a remote command as a ResultCode plus optional text. Results are built
 * through one static factory per outcome and exchanged as JSON, with the code name under "a" and
 * the text under "b". Only success, securityViolation and malformedCommand set the text; the other
 * factories leave it null. fromJSON maps an unrecognized code name to unknown.
 */
package io.miviVia.common;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

public class RemoteCommandResult {
	private static final String RESULT_CODE = "a";
	private static final String RESULT      = "b";
	
	/**
	 * Constants travel by name(), so renaming one changes the JSON, and the old name is then read
	 * back as unknown.
	 */
	public enum ResultCode {
		unknown,
		success, 
		unknownFederation,
		wrongNumberOfEndpoints,
		endpointUnknown,
		endpointNotConnected,
		unableToSendRequest,
		NAK,
		noCommandListener,
		faultProcessingCommand,
		notProcessed,
		malformedCommand, securityViolation
	}

	@Field(key = RESULT_CODE, example = "unknown")
	public ResultCode resultCode;

	@Field(key = RESULT, description = "Result")
	public String result;

	/**
	 * Overwrites both fields with the other result's values, even where those are null.
	 */
	public void adoptValues(RemoteCommandResult remoteCommandResult) {
		this.resultCode = remoteCommandResult.resultCode;
		this.result     = remoteCommandResult.result;
	}
	private RemoteCommandResult(ResultCode resultCode) {
		this.resultCode = resultCode;
	}

	public static RemoteCommandResult securityViolation(String why) {
		RemoteCommandResult remoteCommandResult = new RemoteCommandResult(ResultCode.securityViolation);
		remoteCommandResult.result = why;
		return remoteCommandResult;
	}
	public static RemoteCommandResult unknownFederation() {
		return new RemoteCommandResult(ResultCode.unknownFederation);
	}

	public static RemoteCommandResult wrongNumberOfEndpoints() {
		return new RemoteCommandResult(ResultCode.wrongNumberOfEndpoints);
	}

	public static RemoteCommandResult endpointUnknown() {
		return new RemoteCommandResult(ResultCode.endpointUnknown);
	}

	public static RemoteCommandResult endpointNotConnected() {
		return new RemoteCommandResult(ResultCode.endpointNotConnected);
	}

	public static RemoteCommandResult unableToSendRequest() {
		return new RemoteCommandResult(ResultCode.unableToSendRequest);
	}

	public static RemoteCommandResult success(String result) {
		RemoteCommandResult remoteCommandResult = new RemoteCommandResult(ResultCode.success);
		remoteCommandResult.result = result;
		return remoteCommandResult;
	}

	public static RemoteCommandResult noCommandListener() {
		return new RemoteCommandResult(ResultCode.noCommandListener);
	}

	public static RemoteCommandResult notProcessed() {
		return new RemoteCommandResult(ResultCode.notProcessed);
	}

	public static RemoteCommandResult nak() {
		return new RemoteCommandResult(ResultCode.NAK);
	}

	public static RemoteCommandResult malformedCommand(String why) {
		RemoteCommandResult remoteCommandResult = new RemoteCommandResult(ResultCode.malformedCommand);
		remoteCommandResult.result = why;
		return remoteCommandResult;
	}
	
	/**
	 * Used only by fromJSON; resultCode stays null if the JSON has no key "a".
	 */
	private RemoteCommandResult() {
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		
		// resultCode must be non-null because name() is called on it, which a fromJSON result
		// without "a" does not satisfy.
		json.put(RESULT_CODE, resultCode.name());
		json.put(RESULT, result);
		
		return json;
	}

	public static RemoteCommandResult fromJSON(JSONObject json) {
		RemoteCommandResult remoteCommandResult	 = new RemoteCommandResult();
		
		json.keySet().forEach(key -> {
			switch (key) {
				case RESULT_CODE:
					try {
						remoteCommandResult.resultCode = ResultCode.valueOf(json.getString(key));
					} catch (Exception ex) {
						// Any failure reading or parsing the code, such as the name "timeout" that
						// matches no constant, yields unknown instead of an exception.
						remoteCommandResult.resultCode = ResultCode.unknown;
					}
					break;
					
				case RESULT:
					// Unlike the code, a failure reading the text is not caught and propagates out
					// of fromJSON.
					remoteCommandResult.result = json.getString(key); 
					break;
			}
		});
		
		return remoteCommandResult;
	}
	
	@Override
	public String toString() {
		return toJSON().toString(0);
	}	
}
