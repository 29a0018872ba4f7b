// Stand-in for the HTTP client known to the app only by its short name a.w: wraps an OkHttp 3
// OkHttpClient; y() gives a builder with connect (a), read (b) and write (c) timeouts. Written from
// the app's callers (AppConst).
package a;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class w {

    /** The wrapped client, used by the com.a request stand-in. */
    public final OkHttpClient client;

    public w() {
        this(new OkHttpClient());
    }

    private w(OkHttpClient client) {
        this.client = client;
    }

    public Builder y() {
        return new Builder(client.newBuilder());
    }

    public static class Builder {
        private final OkHttpClient.Builder builder;

        private Builder(OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        public Builder a(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder b(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public Builder c(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public w a() {
            return new w(builder.build());
        }
    }
}
