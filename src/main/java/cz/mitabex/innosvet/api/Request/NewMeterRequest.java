/*
 * Holds the fields of a meter request for one contract: readings for the EIN and AUS sides and
 * their NT counterparts, device and factor strings, two Boolean flags, and a date in
 * "/Date(millis)/" form. The reading constructor replaces any reading that is null, empty or
 * numerically zero with null.
 */
package cz.mitabex.innosvet.api.Request;

import android.text.TextUtils;

public class NewMeterRequest {

	String VERTRAG;
	String DATUM = "";
    String ZWSTAND_EIN;
	String ZWFAKT_EIN;
	String ZWSTAND_AUS;
	String ZWFAKT_AUS;
	String GERAET_EIN;
	String GERAET_AUS;
	Boolean ESTIM_AUS;
	Boolean ESTIM_AUS_NT;
    String ZWSTAND_EIN_NT;
    String ZWSTAND_AUS_NT;
    /**
     * Defaults to "IS" for every instance, and no constructor or setter changes it.
     */
    String ABLESART = "IS";


    /**
     * True for null, "" or text that parses to zero, such as "0" or "0.00"; other non-numeric text
     * makes Float.parseFloat throw NumberFormatException out of the constructor.
     */
    private boolean isAbsent(String item) {
        return item==null || TextUtils.isEmpty(item) || Float.parseFloat(item)==0;
    }

	public void setESTIM_AUS_NT(Boolean ESTIM_AUS_NT) {
		this.ESTIM_AUS_NT = ESTIM_AUS_NT;
	}

	/**
	 * Despite the _VT name, this writes the ESTIM_AUS field.
	 */
	public void setESTIM_AUS_VT(Boolean ESTIM_AUS_VT) {
		this.ESTIM_AUS = ESTIM_AUS_VT;
	}

	public void setGERAET_AUS(String GERAET_AUS) {
		this.GERAET_AUS = GERAET_AUS;
	}

	public void setGERAET_EIN(String GERAET_EIN) {
		this.GERAET_EIN = GERAET_EIN;
	}

	public void setZWFAKT_AUS(String ZWFAKT_AUS) {
		this.ZWFAKT_AUS = ZWFAKT_AUS;
	}

	public void setZWFAKT_EIN(String ZWFAKT_EIN) {
		this.ZWFAKT_EIN = ZWFAKT_EIN;
	}

	public NewMeterRequest() {}

	public NewMeterRequest(String VERTRAG, String ZWSTAND_AUS, String ZWSTAND_AUS_NT, String ZWSTAND_EIN, String ZWSTAND_EIN_NT, long date) {
		this.VERTRAG = VERTRAG;
		// %s prints the long as is, so 1000 becomes "/Date(1000)/".
		this.DATUM = String.format("/Date(%s)/", date);
		this.ZWSTAND_EIN = isAbsent(ZWSTAND_EIN) ? null : ZWSTAND_EIN;
		this.ZWSTAND_AUS = isAbsent(ZWSTAND_AUS) ? null : ZWSTAND_AUS;
        this.ZWSTAND_EIN_NT = isAbsent(ZWSTAND_EIN_NT) ? null : ZWSTAND_EIN_NT;
        this.ZWSTAND_AUS_NT = isAbsent(ZWSTAND_AUS_NT) ? null : ZWSTAND_AUS_NT;
	}
}
