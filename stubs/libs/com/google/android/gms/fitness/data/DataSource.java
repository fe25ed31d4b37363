// Stand-in for Google Fit (not served here): where fitness data comes from (app, data type, stream name, raw or
// derived).
package com.google.android.gms.fitness.data;

public final class DataSource {

    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final String appPackageName;
    private final DataType dataType;
    private final String streamName;
    private final int type;

    private DataSource(Builder builder) {
        appPackageName = builder.appPackageName;
        dataType = builder.dataType;
        streamName = builder.streamName;
        type = builder.type;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getStreamName() {
        return streamName;
    }

    public int getType() {
        return type;
    }

    /** A string naming the source uniquely: type, data type, package and stream. */
    public String getStreamIdentifier() {
        return (type == TYPE_RAW ? "raw" : "derived") + ":" + dataType.getName() + ":"
                + (appPackageName != null ? appPackageName : "") + ":" + streamName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataSource && getStreamIdentifier().equals(((DataSource) o).getStreamIdentifier());
    }

    @Override
    public int hashCode() {
        return getStreamIdentifier().hashCode();
    }

    @Override
    public String toString() {
        return "DataSource{" + getStreamIdentifier() + "}";
    }

    public static final class Builder {
        private String appPackageName;
        private DataType dataType;
        private String streamName = "";
        private int type = -1;

        public Builder() {
        }

        public Builder setAppPackageName(String packageName) {
            appPackageName = packageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setStreamName(String streamName) {
            if (streamName == null) {
                throw new IllegalArgumentException("Must specify a valid stream name");
            }
            this.streamName = streamName;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public DataSource build() {
            if (dataType == null) {
                throw new IllegalStateException("Must set data type");
            }
            if (type < 0) {
                throw new IllegalStateException("Must set data source type");
            }
            return new DataSource(this);
        }
    }
}
