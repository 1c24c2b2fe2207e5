package cz.mitabex.innosvet.data;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Entity class for a supply-point - a place the consumtion
 * is being measured on
 */
public class SupplyPoint extends SugarRecord implements Serializable {
	public static final int TYPE_EL = 0;
	public static final int TYPE_GAS = 1;
	public static final int STATE_INACTIVE = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_IN_ACTIVATION = 2;


    String number;

	String ean;

	UserData userData;

	int type;

	String pointOfDeliveryGUID;

	String contractId;

	/**
	 * Holds one of the STATE_ constants rather than a boolean.
	 */
	int isActive;

	boolean hasNT;

	long registrationDate;

	String divisionId;

	String street;

	String city;

	String psc;

	String name;

	boolean isSensorActive;

	String pointNumber;

	/**
	 * Basic constructor for the entity, used
	 * by the {@link SugarRecord}
	 */
	public SupplyPoint() {}

	/**
	 * Real constructor, containing the required data for a supply point
	 * @param userData {@link UserData} user account the supply point is tied to
	 */
	public SupplyPoint(UserData userData) {
        super();
		this.userData = userData;
		// New points start active and are registered now. pointNumber defaults to that time in
		// milliseconds as text, for example "1500000000000".
		this.isActive = STATE_ACTIVE;
        registrationDate = Calendar.getInstance().getTimeInMillis();
		pointNumber = String.valueOf(registrationDate);
	}

	/**
	 * Check to see if the point is present in database
	 * @param contractId {@link String} on the point
	 * @return true/false
	 */
	public static boolean contains(String contractId) {
		// True when at least one stored point has this contract id.
		return !(find(SupplyPoint.class, "contract_id = ?", contractId).size() == 0);
	}

	/**
	 * Remove all points tied to user from database
	 * @param userData {@link UserData} user
	 */
	public static void deleteAllForUser(UserData userData) {
		String userDataId = String.valueOf(userData.getId());
		// Deletes every point of the user, matched by database id. This does not touch the
		// readings of those points.
		deleteAll(SupplyPoint.class, "user_data = " + userDataId);
	}

	/**
	 * Get all active supply points
	 * @return list of {@link SupplyPoint SupplyPoints}
	 */
	public static List<SupplyPoint> getActivePoints() {
		return find(SupplyPoint.class, "is_active = 1");
	}

	/**
	 * Get only active supply points for selected contract id
	 * @param homeId {@link String} ID
	 * @return list of {@link SupplyPoint SupplyPoints}
	 */
	public static List<SupplyPoint> getAllActiveForUser(String homeId) {
		// A null id returns an empty list without querying.
		if (homeId == null) return new ArrayList<>();
		return find(SupplyPoint.class, "is_active = 1 and contract_id = ?", homeId);
	}

	/**
	 * Get all supply points in database with <b>no filter</b>
	 * @return list of {@link SupplyPoint SupplyPoints}
	 */
	public static List<SupplyPoint> getAllPoints() {
		return find(SupplyPoint.class, "");
	}

	/**
	 * Get all visible supply points for selected user
	 * @param userData {@link UserData} the user
	 * @return list of {@link SupplyPoint SupplyPoints}
	 */
	public static List<SupplyPoint> getAllVisibleForUser(UserData userData) {
		String userDataId = String.valueOf(userData.getId());
		// Visible means STATE_ACTIVE or STATE_IN_ACTIVATION, limited to this user's points.
		return find(SupplyPoint.class, "(is_active = 1 or is_active = 2) and user_data = " + userDataId);
	}

	/**
	 * Get single supply point by its {@link String} id
	 * @param id {@link String} id
	 * @return {@link SupplyPoint} point or null if not found
	 */
	public static SupplyPoint getForContractId(String id) {
		List<SupplyPoint> list = find(SupplyPoint.class, "contract_id = ?", id);

		// Returns only the first match, or null when there is none.
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * Returns only <i>visible</i> supply points, meaning active and/or in activation
	 * @return list of {@link SupplyPoint SupplyPoints}
	 */
	public static List<SupplyPoint> getVisiblePoints() {
		return find(SupplyPoint.class, "is_active = 1 or is_active = 2");
	}

	public static <T> List<T> listAll(Class<T> type) {
		// Passing null for every query part lists all rows of the type.
		return find(type, null, null, null, null, null);
	}

	@Override
	public boolean equals(Object item) {
		boolean result;
		if (item instanceof SupplyPoint) {
			// Two points are equal when their pointOfDeliveryGUID values match. This point's GUID
			// must not be null, or the call throws.
			result = pointOfDeliveryGUID.equals(((SupplyPoint) item).pointOfDeliveryGUID);
		} else {
			result = super.equals(item);
		}

		return result;
	}

	public String getAdressLine() {
		// For example, street "Main", number "5", city "Brno" and psc "60200" give "Main 5, Brno
		// 60200".
		String adress = String.format("%s %s", getStreet(), getNumber());

		if (adress.length() > 1) return adress + String.format(", %s %s", getCity(), getPsc());
		return String.format("%s %s", getCity(), getPsc());
	}

	public String getCity() {
		return city;
	}

	public String getContractId() {
		return contractId;
	}

	public String getDivisionId() {
		return divisionId;
	}

	public String getEan() {
		return ean;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getPointNumber() {
		return pointNumber;
	}

	public String getPointOfDeliveryGUID() {
		return pointOfDeliveryGUID;
	}

	public String getPsc() {
		return psc;
	}

	public long getRegistrationDate() {
		return registrationDate;
	}

	public String getStreet() {
		return street;
	}

	public int getType() {
		return type;
	}

	public UserData getUserData() {
		return userData;
	}

	public boolean isActive() {
		return isActive == STATE_ACTIVE;
	}

	public boolean isHasNT() {
		return hasNT;
	}

	public boolean isInActivation() {
		return isActive == STATE_IN_ACTIVATION;
	}

	public boolean isInMitabexZone() {
		// divisionId is read as a boolean text. Only "true", in any letter case, gives true. Null
		// or any other text gives false.
		return Boolean.parseBoolean(divisionId);
	}

	public boolean isSensorActive() {
		return isSensorActive;
	}

	/**
	 * Sets only STATE_ACTIVE or STATE_INACTIVE. STATE_IN_ACTIVATION needs setState.
	 */
	public void setActive(boolean active) {isActive = active ? STATE_ACTIVE : STATE_INACTIVE;}

	public void setCity(String city) {
		this.city = city;
	}

	public void setContractId(String contractId) {
		this.contractId = contractId;
	}

	public void setEan(String ean) {
		this.ean = ean;
	}

	public void setHasNT(boolean hasNT) {
		this.hasNT = hasNT;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setPointNumber(String pointNumber) {
		this.pointNumber = pointNumber;
	}

	public void setPsc(String psc) {
		this.psc = psc;
	}

	public void setRegistrationDate(long registrationDate) {
		this.registrationDate = registrationDate;
	}

	public void setState(int state) {
		this.isActive = state;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void updateExisting() {
		// Needs a stored point with the same GUID, otherwise get(0) throws. The stored point keeps
		// its own name, type, registrationDate and pointNumber. The other fields are copied from
		// this instance before saving.
		SupplyPoint existing = find(SupplyPoint.class, "point_of_delivery_guid = ?", pointOfDeliveryGUID).get(0);
		existing.street = street;
		existing.number = number;
		existing.city = city;
		existing.psc = psc;
		existing.isActive = isActive;
		existing.ean = ean;
		existing.isSensorActive = isSensorActive;
		existing.hasNT = hasNT;
		existing.contractId = contractId;
		existing.userData = userData;
		existing.divisionId = divisionId;
		existing.save();
		new StringBuilder().append("aktu ").append(existing.name).append(" ").append(userData.name);
	}
}
