/*
 * Stores a user account through Sugar ORM: a name, an EAN, a password, a customer flag and a
 * contact channel. The stored password is read back through PasswordCipher.decrypt, while
 * hasPassword checks only the raw stored field. The static helpers find users by EAN with a
 * non-empty password, list users that have a password, and choose a primary user. serializableId
 * carries the @Ignore annotation, so Sugar does not persist it.
 */
package cz.mitabex.innosvet.data;

import android.text.TextUtils;

import com.orm.SugarRecord;

import cz.mitabex.innosvet.util.PasswordCipher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserData extends SugarRecord implements Serializable {
	String name;
	String eicEan;
	String password;
	String userName;
	boolean isCustomer;
	String birthday;
	/**
	 * New users default to "SMS".
	 */
	String channel = "SMS";
	@com.orm.dsl.Ignore Long serializableId;

	public UserData() {
		super();
	}

	public static boolean checkUserForEan(String ean) {
		// Users the query returns without a stored password are deleted, and the others are
		// counted; the result is true when at least one is kept.
		List<UserData> list = find(UserData.class, "eic_ean = ? and password != ?", ean, "");
		int i = 0;
		for (UserData userdata : list) {
			if (!userdata.hasPassword()) {
				userdata.delete();
			} else {
				i++;
			}
		}

		return i > 0;
	}

	public static List<UserData> getAllActive() {
		List<UserData> list = listAll(UserData.class);
		List<UserData> activeList = new ArrayList<>();

		for (UserData userData : list) {
			if (userData.hasPassword()) activeList.add(userData);
		}

		return activeList;
	}

	public static int getCount() {
		return listAll(UserData.class).size();
	}

	/**
	 * Get single selected user for application
	 * @return {@link UserData}
	 */
	public static UserData getPrimaryUserData() {
		// Tries id 1 first. If that is missing, it takes the first user who is a customer or whose
		// decrypted password is non-empty, and failing that the first listed user; with an empty
		// table it returns null.
		UserData userData = findById(UserData.class, 1L);

		if (userData == null) {
			List<UserData> list = listAll(UserData.class);

			if (list.size() > 0) {
				for (UserData ud : list)
					if (ud.isCustomer() || !TextUtils.isEmpty(ud.getPassword())) {
						userData = ud;
						break;
					}

				if (userData == null) {
					userData = list.get(0);
				}
			}
		}

		return userData;
	}

	public static boolean hasUserForEan(String ean) {
		// Same query as checkUserForEan, but it deletes nothing.
		return find(UserData.class, "eic_ean = ? and password != ?", ean, "").size() > 0;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getChannel() {
		return channel;
	}

	public String getEicEan() {
		return eicEan;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		// Each call decrypts again; the field keeps the stored form.
		return PasswordCipher.decrypt(password);
	}

	public Long getSerializableId() {
		return serializableId;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Check if user has the app's {@link UserData#password} set
	 * @return true/false
	 */
	public boolean hasPassword() {
		// Checks the raw stored field, so no decryption runs.
		return !TextUtils.isEmpty(password);
	}

	public boolean isCustomer() {
		return isCustomer;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setCustomer(boolean customer) {
		isCustomer = customer;
	}

	public void setEicEan(String eicEan) {
		this.eicEan = eicEan;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSerializableId(Long serializableId) {
		this.serializableId = serializableId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
