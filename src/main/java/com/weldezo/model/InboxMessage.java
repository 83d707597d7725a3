/*
 * Inbox entry with an optional id and four text fields, passed between components as a Parcelable.
 * writeToParcel and the Parcel constructor must read and write the same fields in the same order.
 * The id uses a presence byte so null survives the trip.
 */
package com.weldezo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldezo.flow.inbox.MESSAGE_TYPE;

public class InboxMessage implements Parcelable {
    /**
     * Required by Android to rebuild instances from a Parcel. It delegates to the protected Parcel
     * constructor.
     */
    public static final Creator<InboxMessage> CREATOR = new Creator<InboxMessage>() {
        @Override
        public InboxMessage createFromParcel(Parcel in) {
            return new InboxMessage(in);
        }

        @Override
        public InboxMessage[] newArray(int size) {
            return new InboxMessage[size];
        }
    };
    private Integer id;
    private String title;
    private String message;
    private String date;
    private String status;

    protected InboxMessage(Parcel in) {
        // A zero byte marks a null id. Any other byte means an int follows.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        title = in.readString();
        message = in.readString();
        date = in.readString();
        status = in.readString();
    }

    /**
     * The type argument is not stored, so it does not affect any getter or the parcel.
     */
    public InboxMessage(Integer id, String title, String message, Enum<MESSAGE_TYPE> type, String date, String status) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.date = date;
        this.status = status;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The only mutable field after construction.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 0, or else 1 followed by the int. The constructor reads fields back in this exact
        // order: id, title, message, date, status.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(date);
        dest.writeString(status);
    }
}
