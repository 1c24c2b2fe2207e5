/*
 * Describes one reading for a contract: its value, its type (VT or NT), the device and several
 * flags. Dates are written as "/Date(millis)/" text, into DATE by the two-argument constructor and
 * into DATUM by the three-argument one.
 */
package cz.mitabex.innosvet.api.Request;

/**
 * Request for a single reading
 */
public class ReadingRequest {
	public static final String ZWART_VT = "VT";
	public static final String ZWART_NT = "NT";

	String ContractID = "";
	String DATUM;
	String DATE;
	boolean DISP_DISTRIB = false;
	boolean TEST = false;
	String ZWSTAND = "";
	String ZWART = "";
	String GERAET = "";
	String ABLART;
	/**
	 * Boxed types, so they stay null until a setter runs.
	 */
	Boolean DELETE;
	Boolean ACTIVATION;

	/**
	 * Lets ReadingRequestSet build an instance without a date and fill the fields itself.
	 */
	protected ReadingRequest() {}

	public ReadingRequest(String id, long date) {
		this.ContractID = id;
		this.DATE = String.format("/Date(%s)/", date);
	}

	public void setABLART(String ABLART) {
		this.ABLART = ABLART;
	}

	public void setACTIVATION(Boolean ACTIVATION) {
		this.ACTIVATION = ACTIVATION;
	}

	public void setDATE(String DATE) {
		this.DATE = DATE;
	}

	public void setDATUM(String DATUM) {
		this.DATUM = DATUM;
	}

	public void setDISP_DISTRIB(boolean DISP_DISTRIB) {
		this.DISP_DISTRIB = DISP_DISTRIB;
	}

	public void setDelete(boolean DELETE) {
		this.DELETE = DELETE;
	}

	public void setTEST(boolean value) {
		TEST = value;
	}

	public void setZWART(String ZWART) {
		this.ZWART = ZWART;
	}

	public void setZWSTAND(String ZWSTAND) {
		this.ZWSTAND = ZWSTAND;
	}

	/**
	 * Differs from the two-argument constructor only in filling DATUM instead of DATE, so DATE
	 * stays null.
	 */
	public ReadingRequest(String ContractID, long date, boolean post) {
		super();
		this.ContractID = ContractID;
		this.DATUM = String.format("/Date(%s)/", date);
	}
}
