/*
 * Holds a feedback entry (title, sets, reps and rating) and implements Parcelable so it can be
 * written to and rebuilt from a Parcel. populateFrom copies the four values from a session
 * component, or clears them when given null. writeToParcel and the Parcel constructor must handle
 * fields in the same order: title first, then sets, reps and rating, each Integer preceded by a
 * presence byte.
 */
package com.norlato.pt.ui.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlato.api.domain.session.SessionComponent;

public final class FeedbackSelection implements Parcelable
{
	private String	title;
	private Integer	sets;
	private Integer	reps;
	private Integer	rating;

	public FeedbackSelection() {}

	public Integer getRating()
	{
		return rating;
	}

	public Integer getReps()
	{
		return reps;
	}

	public Integer getSets()
	{
		return sets;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Takes a primitive int, so this setter can never make rating null; only the default value or
	 * an unparceled null leaves it null.
	 */
	public void setRating(int rating)
	{
		this.rating = rating;
	}

	public void setReps(Integer reps)
	{
		this.reps = reps;
	}

	public void setSets(Integer sets)
	{
		this.sets = sets;
	}

	public void populateFrom(SessionComponent sessionComponent)
	{
		if (sessionComponent != null)
		{
			title = sessionComponent.getName();
			sets = sessionComponent.getSets();
			reps = sessionComponent.getPrescribedReps();
			rating = sessionComponent.getRating();
		}
		else
		{
			title = null;
			sets = null;
			reps = null;
			// Unlike the other fields, rating is reset to 0 rather than null, so getRating returns
			// 0 after populateFrom(null).
			rating = 0;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i)
	{
		parcel.writeString(title);

		// A byte of 0 means null and no int follows; 1 means an int follows. For example, sets = 3
		// writes byte 1 and then int 3.
		if (sets == null)
		{
			parcel.writeByte((byte) 0);
		}
		else
		{
			parcel.writeByte((byte) 1);
			parcel.writeInt(sets);
		}

		if (reps == null)
		{
			parcel.writeByte((byte) 0);
		}
		else
		{
			parcel.writeByte((byte) 1);
			parcel.writeInt(reps);
		}

		if (rating == null)
		{
			parcel.writeByte((byte) 0);
		}
		else
		{
			parcel.writeByte((byte) 1);
			parcel.writeInt(rating);
		}
	}

	public static final Parcelable.Creator<FeedbackSelection> CREATOR =
			new Parcelable.Creator<FeedbackSelection>()
	{
		@Override
		public FeedbackSelection createFromParcel(Parcel in)
		{
			return new FeedbackSelection(in);
		}

		@Override
		public FeedbackSelection[] newArray(int size)
		{
			return new FeedbackSelection[size];
		}
	};

	protected FeedbackSelection(Parcel in)
	{
		title = in.readString();

		// Reads must mirror writeToParcel exactly, or every later field is read from the wrong
		// bytes.
		if (in.readByte() == 0)
		{
			sets = null;
		}
		else
		{
			sets = in.readInt();
		}

		if (in.readByte() == 0)
		{
			reps = null;
		}
		else
		{
			reps = in.readInt();
		}

		if (in.readByte() == 0)
		{
			rating = null;
		}
		else
		{
			rating = in.readInt();
		}
	}
}
