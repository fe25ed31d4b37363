/*
 * Component filter that keeps only components whose isRequestFeedback returns true. It has no
 * state, so writeToParcel writes nothing and the creator builds a fresh instance from any parcel.
 * This lets it travel wherever a Parcelable ComponentFilter is expected, such as the preview
 * activity's filter extra.
 */
package com.norlato.pt.ui.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlato.api.domain.session.SessionComponent;

public class RequestFeedbackFilter implements ComponentFilter {

    @Override
    public boolean test(SessionComponent component) {
        return component.isRequestFeedback();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<RequestFeedbackFilter> CREATOR = new Parcelable.Creator<RequestFeedbackFilter>() {
        @Override
        public RequestFeedbackFilter createFromParcel(Parcel in) {
            return readFilter(in);
        }

        @Override
        public RequestFeedbackFilter[] newArray(int size) {
            return newFilterArray(size);
        }

        public RequestFeedbackFilter readFilter(Parcel in) {
            return new RequestFeedbackFilter(in);
        }

        public RequestFeedbackFilter[] newFilterArray(int size) {
            return new RequestFeedbackFilter[size];
        }
    };

    public RequestFeedbackFilter() {
    }

    private RequestFeedbackFilter(Parcel in) {
    }
}
