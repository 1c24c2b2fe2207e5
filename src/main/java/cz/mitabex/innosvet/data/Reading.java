/*
 * Stores one reading for a supply point through Sugar ORM: a date in milliseconds, a value and an
 * NT value. The static helpers match the supply_point column against the point's id to delete,
 * list or pick readings. The consumtion field doubles as a marker: the value 1 flags a new-meter
 * reading, and getForDay skips such readings.
 */
package cz.mitabex.innosvet.data;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class Reading extends SugarRecord implements Serializable {

	long date;
	float value;
	float valueNT;
    float consumtion;
    float consumtionNT;
    SupplyPoint supplyPoint;

	public Reading() {
		super();
	}

	public Reading(SupplyPoint samplePoint) {
		super();
		this.supplyPoint = samplePoint;
		// The date defaults to the moment of construction.
		this.date = Calendar.getInstance().getTimeInMillis();
	}

    public static void deleteForSupplyPoint(SupplyPoint point) {
        String supplyPointId = String.valueOf(point.getId());
        deleteAll(Reading.class, "supply_point = " + supplyPointId, (String[]) null);
    }

	/**
	 * Loads every reading for the point and compares year and day-of-year in the default time
	 * zone. New-meter readings are ignored, and if several readings match, the last one in query
	 * order wins. If none match, it returns a new unsaved Reading dated now, not at `time`.
	 */
	public static Reading getForDay(SupplyPoint point, long time) {
		String supplyPointId = String.valueOf(point.getId());
		List<Reading> samples = find(Reading.class, "supply_point = " + supplyPointId);
		Reading reading = null;

		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time);
		Calendar c2;
		for (Reading sample: samples) {
			c2 = Calendar.getInstance();
			c2.setTimeInMillis(sample.getDate());
			if(c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
					&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR) && (!sample.isNewMeter()))
				reading =  sample;
		}

		return reading == null ? new Reading(point) : reading;
	}

	public static List<Reading> getForSupplyPoint(SupplyPoint point) {
		String supplyPointId = String.valueOf(point.getId());
		return find(Reading.class, "supply_point = " + supplyPointId, new String[]{}, null, "date ASC", null);
	}

	public static Reading getLastForSupplyPoint(SupplyPoint point) {
		String supplyPointId = String.valueOf(point.getId());
		// "date" sorts ascending, so the last element is the latest reading; with no readings the
		// result is null.
		List<Reading> samples = find(Reading.class, "supply_point = " + supplyPointId, new String[]{}, null, "date", null);

		return  samples.size() == 0 ? null : samples.get(samples.size()-1);
	}

	public static Reading getForToday(SupplyPoint point) {
		return getForDay(point, System.currentTimeMillis());
	}

	public long getDate() {
		return date;
	}

	public SupplyPoint getSupplyPoint() {
		return supplyPoint;
	}

	public float getValue() {
		return value;
	}

	public float getValueNT() {
		return valueNT;
	}

	/**
	 * For example, value 120 and valueNT 30 give 150.
	 */
	public float getValues() {return value+valueNT;}

	/**
	 * Only the exact value 1, as set by setNewMeter, counts.
	 */
	public boolean isNewMeter() {
		return consumtion == 1;
	}

	public void setDate(long date) {
		this.date = date;
	}

    public void setNewMeter() {
        consumtion = 1;
    }

	public void setSupplyPoint(SupplyPoint supplyPoint) {
		this.supplyPoint = supplyPoint;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setValueNT(float valueNT) {
		this.valueNT = valueNT;
	}
}
