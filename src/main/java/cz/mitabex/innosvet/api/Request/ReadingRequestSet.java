/*
 * Holds a reading request whose header fields are copied from another reading, and carries a list
 * of further readings added through addReadingRequest.
 */
package cz.mitabex.innosvet.api.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading request carrying a list of further reading requests
 */
public class ReadingRequestSet extends ReadingRequest {
	List<ReadingRequest> ZEablMassUploadSet = new ArrayList<>();

	/**
	 * DATE and GERAET are not copied, so they keep their defaults of null and "".
	 */
	public ReadingRequestSet(ReadingRequest reading) {
		super();
        this.ContractID = reading.ContractID;
        this.DATUM = reading.DATUM;
        this.ZWART = reading.ZWART;
        this.ZWSTAND = reading.ZWSTAND;
        this.TEST = reading.TEST;
        this.DISP_DISTRIB = reading.DISP_DISTRIB;
        this.ABLART = reading.ABLART;
        this.DELETE = reading.DELETE;
        this.ACTIVATION = reading.ACTIVATION;
	}

	public void addReadingRequest(ReadingRequest request) {
		// Appends in call order, with no check for duplicates or null.
		ZEablMassUploadSet.add(request);
	}


}
