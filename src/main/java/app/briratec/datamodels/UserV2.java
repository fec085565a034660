/*
 * Keeps the logged-in user's names and credentials and passes them between components as a
 * Parcelable; AddAdViewV2 sends username and password with its media delete request. The Parcel
 * constructor and writeToParcel must use the same field order.
 */
package app.briratec.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Logged-in user. username is the e-mail and password the md5 of the typed password, as sent
 * to the server. Fields are never null.
 */
public class UserV2 implements Parcelable {

	private String name = "";
	private String lastName = "";
	private String username = "";
	private String password = "";

	public UserV2() {
	}

	public UserV2(Parcel in) {
		name = in.readString();
		lastName = in.readString();
		username = in.readString();
		password = in.readString();
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Joins with one space and trims, so an empty first or last name leaves no stray space, and
	 * both empty give an empty string.
	 */
	public String getCompleteName() {
		return (name + " " + lastName).trim();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(lastName);
		dest.writeString(username);
		dest.writeString(password);
	}

	/**
	 * createFromParcel delegates to the public Parcel constructor.
	 */
	public static final Parcelable.Creator<UserV2> CREATOR = new Parcelable.Creator<UserV2>() {
		public UserV2[] newArray(int size) {
			return new UserV2[size];
		}

		public UserV2 createFromParcel(Parcel in) {
			return new UserV2(in);
		}
	};
}
