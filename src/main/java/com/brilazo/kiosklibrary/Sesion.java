/*
 * Holds the state of one kiosk session and passes it between Android components as a Parcelable.
 * Per-file-type rules live in a map keyed by type id. The query methods look up a FileType there
 * and fall back to 0 or false when the map is null or the type is absent. Sent-file counts grow
 * through incrementFilesSend and are compared with each type's minimum to decide whether the
 * session may end.
 */
package com.brilazo.kiosklibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sesion implements Parcelable {
	String id="";
	boolean confirmed=false;
	String status="init";
	String gateway="";
	/**
	 * Null until setFileTypeHash is called or the object is read from a Parcel; addFileTypeHash
	 * needs it to be non-null.
	 */
	HashMap<String, FileType> fileTypeHash;
	String idConfirmation="";
	List<Integer> listPrintIds;
	String TypeOfMachine ="";
	int SystemStatus =0;
	String SystemId ="";
	String OrderNumber="";
	public Sesion(){
		this.listPrintIds = new ArrayList<>();
	}
	/**
	 * Creates the list before reading because readFromParcel appends print ids rather than
	 * replacing the list.
	 */
	public Sesion(Parcel in){
		this.listPrintIds = new ArrayList<>();
		readFromParcel(in);
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
		// Keeps the last four characters as the confirmation code, e.g. "AB12345" gives "2345"; an
		// id shorter than four characters throws StringIndexOutOfBoundsException.
		this.idConfirmation = id.substring(id.length()-4,id.length());
	}
	public boolean needConfirmed() {
		return confirmed;
	}
	public void setConfirmed(boolean confirmed) {
		Log.v("Control","setConfirmed= " + confirmed);
		this.confirmed = confirmed;
	}
	public String getIdConfirmation() {
		return idConfirmation;
	}
	public void setIdConfirmation(String idConfirmation) {
		this.idConfirmation = idConfirmation;
	}
	public String getGateway() {
		return gateway;
	}
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public HashMap<String, FileType> getFileTypeHash() {
		return fileTypeHash;
	}
	public void setFileTypeHash(HashMap<String, FileType> fileTypeHash) {
		this.fileTypeHash = fileTypeHash;
	}
	public void addFileTypeHash(FileType fileType) {
		// Entries are keyed by the FileType's own id, so a second FileType with the same id
		// replaces the first.
		this.fileTypeHash.put(fileType.getId(), fileType);
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	public List<Integer> getListPrintIds() {
		return listPrintIds;
	}
	public void setListPrintIds(List<Integer> listPrintIds) {
		this.listPrintIds = listPrintIds;
	}
	public void addPrint(int iPrintId) {
		this.listPrintIds.add(iPrintId);
	}
	public String getTypeOfMachine() {
		return TypeOfMachine;
	}
	public void setTypeOfMachine(String typeOfMachine) {
		TypeOfMachine = typeOfMachine;
	}
	public int getSystemStatus() {
		return SystemStatus;
	}
	public void setSystemStatus(int systemStatus) {
		SystemStatus = systemStatus;
	}
	public String getSystemId() {
		return SystemId;
	}
	public void setSystemId(String systemId) {
		SystemId = systemId;
	}
	public String getOrderNumber() {
		return OrderNumber;
	}
	public void setOrderNumber(String orderNumber) {
		OrderNumber = orderNumber;
	}
	public void incrementFilesSend (String fileType) {
		Log.v("TestFilesSend","incrementFilesSend fileType=" + fileType);
		if (this.fileTypeHash!=null) {
			if (this.fileTypeHash.containsKey(fileType)) {
				// Types not in the map are ignored, so a send of an unknown type leaves every
				// count unchanged.
				this.fileTypeHash.get(fileType).incrementSended();
				Log.v("TestFilesSend","incrementFilesSend fileType=" + this.fileTypeHash.get(fileType).getQttFilesSend());
			}
		}
	}
	public boolean canEndSesion() {
		if (this.fileTypeHash!=null) {
			return checkMinFilesSendedAllTypes();
		} else {
			return true;
		}
	}
	public boolean checkTypeFileEnabled(String fileType) {
		Log.v("CheckSession","checkTypeFileEnabled fileType" + fileType);
		if (this.fileTypeHash!=null) {
			Log.v("CheckSession","fileTypeHash!=null");
			if (this.fileTypeHash.containsKey(fileType)) {
				Log.v("CheckSession","fileTypeHash.containsKey(fileType)");
				return true;
			} else return false;
		} else return false;
	}
	/**
	 * A return of 0 looks the same for an absent type, a null map, or a type configured with a
	 * minimum of 0.
	 */
	public long getMinFilesForFileType(String fileType) {
		if (this.fileTypeHash!=null) {
			if (this.fileTypeHash.containsKey(fileType)) {
				return this.fileTypeHash.get(fileType).getMinFilesPerSession();
			} else {
				return 0;
			}
		} else {
			return 0;
		}

	}
	public long getQttFilesSendForFileType(String fileType) {
		if (this.fileTypeHash!=null) {
			if (this.fileTypeHash.containsKey(fileType)) {
				return this.fileTypeHash.get(fileType).getQttFilesSend();
			} else {
				return 0;
			}
		} else {
			return 0;
		}

	}
	public boolean checkMinFilesSendedAllTypes (){
		if (this.fileTypeHash!=null) {
			for (Map.Entry<String, FileType> filetype: this.fileTypeHash.entrySet()) {
				FileType file = filetype.getValue();
				// Fails on the first type whose count is below its minimum, e.g. minimum 3 with 2
				// sent; an empty map yields true.
				if (file.getMinFilesPerSession()>file.getQttFilesSend()) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	public boolean checkMinFilesSendedByType (String fileType) {
		if (this.fileTypeHash!=null) {
			if (this.fileTypeHash.containsKey(fileType)) {
				// Example: minimum 3 with 2 sent gives false, and one more incrementFilesSend for
				// that type makes it true.
				return this.fileTypeHash.get(fileType).getMinFilesPerSession()<=this.fileTypeHash.get(fileType).getQttFilesSend();
			} else {
				return false;
			}
		} else return false;
	}
	public long getQttMaxFilesForTransferByType(String fileType) {
		if (this.fileTypeHash!=null) {
			if (this.fileTypeHash.containsKey(fileType)) {
				return this.fileTypeHash.get(fileType).getMaxFilesPerTransfer();
			} else return 0;
		} else return 0;
	}
	public long getMaxFileSizeByType(String fileType) {
		Log.v("CheckSession","getMaxFileSizeByType" + fileType);
		if (this.fileTypeHash!=null) {
			if (this.fileTypeHash.containsKey(fileType)) {
				return this.fileTypeHash.get(fileType).getMaxFileSize();
			} else return 0;
		} else return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeByte((byte) (this.confirmed ? 1 : 0));
		dest.writeString(this.status);
		dest.writeString(this.gateway);
		// A null map is written as size 0, so after a round trip it returns as an empty map;
		// canEndSesion still gives true and checkTypeFileEnabled still gives false.
		dest.writeInt(fileTypeHash == null ? 0 : fileTypeHash.size());
		if (fileTypeHash != null) for (String key: fileTypeHash.keySet()) {
			dest.writeString(key);
			// Each FileType goes through Java serialization, which the writeSerializable signature
			// requires FileType to support.
			dest.writeSerializable(this.fileTypeHash.get(key));
		}
		dest.writeString(this.OrderNumber);
		dest.writeString(this.SystemId);
		dest.writeString(this.TypeOfMachine);
		dest.writeInt(this.SystemStatus);
		dest.writeInt(this.listPrintIds.size());
		for (Integer id: listPrintIds) {
			dest.writeInt(id);
		}
		dest.writeString(this.idConfirmation);
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them, so a change to one must be
	 * mirrored in the other or later fields get wrong values.
	 */
	public void readFromParcel(Parcel in) {
		id=in.readString();
		confirmed=in.readByte() != 0;
		this.status=in.readString();
		this.gateway=in.readString();
		fileTypeHash = new HashMap<>();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			fileTypeHash.put(in.readString(), (FileType) in.readSerializable());
		}
		this.OrderNumber=in.readString();
		this.SystemId=in.readString();
		this.TypeOfMachine=in.readString();
		this.SystemStatus=in.readInt();
		int listPrintIdsSize = in.readInt();
		for (int i=0; i < listPrintIdsSize; i++) {
			// Appends to the existing list, so calling this on an already filled object adds the
			// read ids after the old ones.
			this.listPrintIds.add(in.readInt());
		}
		this.idConfirmation=in.readString();
	}

	/**
	 * Android uses this to rebuild a Sesion from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR =  new Parcelable.Creator<Sesion>() {

		@Override
		public Sesion createFromParcel(Parcel source) {
			return new Sesion(source);
		}

		@Override
		public Sesion[] newArray(int size) {
			return new Sesion[size];
		}
	};
}
