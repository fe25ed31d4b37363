// Stand-in for Google Fit (not served here): a session and the data sets recorded in it, to be inserted with
// SessionsApi.insertSession.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionInsertRequest {

    private final Session session;
    private final List<DataSet> dataSets;

    private SessionInsertRequest(Builder builder) {
        session = builder.session;
        dataSets = Collections.unmodifiableList(new ArrayList<>(builder.dataSets));
    }

    public Session getSession() {
        return session;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public static class Builder {
        private Session session;
        private final List<DataSet> dataSets = new ArrayList<>();

        public Builder() {
        }

        public Builder setSession(Session session) {
            this.session = session;
            return this;
        }

        /**
         * Unlike Google Fit, this stub accepts a second data set from a data source that was
         * already added.
         */
        public Builder addDataSet(DataSet dataSet) {
            if (dataSet == null) {
                throw new IllegalArgumentException("Must specify a valid data set.");
            }
            dataSets.add(dataSet);
            return this;
        }

        /**
         * Unlike Google Fit, this stub does not reject a session that has no end time.
         */
        public SessionInsertRequest build() {
            if (session == null) {
                throw new IllegalStateException("Must specify a valid session.");
            }
            return new SessionInsertRequest(this);
        }
    }
}
