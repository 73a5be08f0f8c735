/*
 * Maps integer service error codes to status objects that carry a description. valueOf returns the
 * shared constant for each known code. For any other code above 1000 it builds a fresh instance
 * with an empty description, and it rejects unlisted codes at or below 1000 as reserved. Equality
 * and hashing look only at the code, so a fresh instance equals the constant that has the same
 * code.
 */
package com.htc.cs.rest.exception;

public class ServiceErrorStatus {
    /** Codes up to and including this value are reserved for the framework. */
    public static final int MAX_FRAMEWORK_STATUS_CODE = 1000;

	/**
	 * valueOf never returns this constant: -1 falls into the default branch and is rejected,
	 * because it is below the reserved limit.
	 */
	public static final ServiceErrorStatus UNKNOWN_STATUS = new ServiceErrorStatus(-1, "Unknown status code");

	// ------------------------------------------------
	// General service errors:
	public static final ServiceErrorStatus INVALID_URL = new ServiceErrorStatus(8, "Invalid URL");
	public static final ServiceErrorStatus INVALID_ARGUMENT = new ServiceErrorStatus(9, "Invalid argument");
	public static final ServiceErrorStatus FILE_TOO_LARGE = new ServiceErrorStatus(14, "File too large");
	public static final ServiceErrorStatus WRONG_DATA_CENTER = new ServiceErrorStatus(26, "Wrong data center");
	public static final ServiceErrorStatus ACCOUNT_SUSPENDED = new ServiceErrorStatus(27, "Account is suspended");
	public static final ServiceErrorStatus SERVICE_NOT_AVAILABLE = new ServiceErrorStatus(31, "Service is not available");
	public static final ServiceErrorStatus FILE_NOT_FOUND = new ServiceErrorStatus(33, "File not found");
	public static final ServiceErrorStatus SERIALIZATION_FAILURE = new ServiceErrorStatus(34, "Serialization failure");
	public static final ServiceErrorStatus BAD_DATA_FORMAT = new ServiceErrorStatus(37, "Bad data format");
	public static final ServiceErrorStatus TOO_MUCH_DATA_IN_FIELD = new ServiceErrorStatus(38, "Max field length exceeded");
	public static final ServiceErrorStatus MISSING_REQUIRED_FIELD = new ServiceErrorStatus(39, "Missing required field");
	public static final ServiceErrorStatus STORAGE_LIMIT_EXCEEDED = new ServiceErrorStatus(42, "Storage limit exceeded");

    // ------------------------------------------------
    // Authentication & authorization:
    public static final ServiceErrorStatus INVALID_AUTHKEY = new ServiceErrorStatus(200, "Invalid or expired AuthKey");
    public static final ServiceErrorStatus AUTHORIZATION_FAILURE = new ServiceErrorStatus(201, "Authorization failed");

    // ------------------------------------------------
    // Client:
    public static final ServiceErrorStatus CLIENT_UPGRADE_REQUIRED = new ServiceErrorStatus(301, "Client upgrade required");
    public static final ServiceErrorStatus CLIENT_REFRESH_CONFIGURATION = new ServiceErrorStatus(310, "Client should refresh configuration");
    public static final ServiceErrorStatus CLIENT_INIT_REQUIRED = new ServiceErrorStatus(320, "Client init required");
    public static final ServiceErrorStatus CLIENT_RESTART = new ServiceErrorStatus(321, "Client restart required");

    // ------------------------------------------------
    // Instance variables:
	private int code;
	private String description;

	/**
	 * Constructor.
	 *
	 * @param code      The service error code.
	 */
	public ServiceErrorStatus(int code) {
		// Delegates with an empty description, so toString on such an instance gives only the code
		// in parentheses, e.g. " (1500)".
		this(code, "");
	}

	/**
	 * Constructor.
	 *
	 * @param code          The service error code.
	 * @param description   A human-readable description of the status.
	 */
	public ServiceErrorStatus(int code, String description) {
		this.code = code;
		// A null description is stored as an empty string, so getDescription and toString never
		// return or print null.
		this.description = (description == null) ?
		        "" :
		        description;
	}

	/**
	 * Always throws; valueOf calls it to reject codes that the framework keeps for itself.
	 */
	private static void raiseReservedCodeException(int code) {
	    throw new IllegalArgumentException("The service code [" + code + "] is reserved.");
	}

	public static ServiceErrorStatus valueOf(int code) {
		ServiceErrorStatus status;
		switch(code) {
			case 8:
				status = INVALID_URL;
			break;

			case 9:
				status = INVALID_ARGUMENT;
			break;

			case 14:
				status = FILE_TOO_LARGE;
			break;

			case 26:
				status = WRONG_DATA_CENTER;
			break;

			case 27:
				status = ACCOUNT_SUSPENDED;
			break;

			case 31:
				status = SERVICE_NOT_AVAILABLE;
			break;

			case 32:
				// Code 32 is rejected as reserved even though it sits among the mapped codes; the
				// method throws before returning.
				raiseReservedCodeException(code);
			    status = null;
			break;

			case 33:
				status = FILE_NOT_FOUND;
			break;

			case 34:
				status = SERIALIZATION_FAILURE;
			break;

			case 37:
				status = BAD_DATA_FORMAT;
			break;

			case 38:
				status = TOO_MUCH_DATA_IN_FIELD;
			break;

			case 39:
				status = MISSING_REQUIRED_FIELD;
			break;

			case 42:
				status = STORAGE_LIMIT_EXCEEDED;
			break;

            case 200:
                status = INVALID_AUTHKEY;
            break;

            case 201:
                status = AUTHORIZATION_FAILURE;
            break;

            case 301:
                status = CLIENT_UPGRADE_REQUIRED;
            break;

            case 310:
                status = CLIENT_REFRESH_CONFIGURATION;
            break;

            case 320:
                status = CLIENT_INIT_REQUIRED;
            break;

            case 321:
                status = CLIENT_RESTART;
            break;

			default:
			    // Worked cases: 500 throws IllegalArgumentException, 1000 also throws because the
			    // limit is inclusive, and 1001 returns a new instance with code 1001 and an empty
			    // description. Each such call creates a new object, so compare results with
			    // equals, not ==.
			    if (code <= MAX_FRAMEWORK_STATUS_CODE) {
	                raiseReservedCodeException(code);
			    }
				status = new ServiceErrorStatus(code);
			break;
		}

		return status;
	}

	@Override
	public boolean equals(Object obj) {
		// Only codes are compared and descriptions are ignored, e.g. new ServiceErrorStatus(8)
		// equals INVALID_URL.
		return (obj instanceof ServiceErrorStatus) && (code == ((ServiceErrorStatus)obj).getCode());
	}

	@Override
	public int hashCode() {
		// Returning the code keeps hashCode consistent with the code-only equals, so instances
		// work as map keys and set members.
		return code;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// Example: INVALID_URL prints as "Invalid URL (8)".
		return getDescription() + " (" + code + ")";
	}

}
