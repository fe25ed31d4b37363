/*
 * Builds a new MFA login model on each createMfaModel call and is Parcelable through its factory
 * interface. It has no fields, so writeToParcel writes nothing, the Parcel constructor reads
 * nothing, and CREATOR rebuilds an equivalent instance.
 */
package com.norlato.pt.ui.utils.login.mfa;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlato.pt.ui.auth.EnterCodeModelFactory;

public class NorlatoEnterCodeModelFactory implements EnterCodeModelFactory
{
	public NorlatoEnterCodeModelFactory() {}

	@Override
	public MfaLoginModel createMfaModel()
	{
		return new NorlatoMfaLoginModel();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * This is empty because the class holds no state; any added field must be written here and
	 * read back in the same order in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {}

	protected NorlatoEnterCodeModelFactory(Parcel in) {}

	public static final Parcelable.Creator<NorlatoEnterCodeModelFactory> CREATOR = new Parcelable.Creator<NorlatoEnterCodeModelFactory>()
	{
		@Override
		public NorlatoEnterCodeModelFactory createFromParcel(Parcel in)
		{
			return new NorlatoEnterCodeModelFactory(in);
		}

		@Override
		public NorlatoEnterCodeModelFactory[] newArray(int size)
		{
			return new NorlatoEnterCodeModelFactory[size];
		}
	};
}
