// Stand-in (not the Fetch library's code): part of a small working download queue, see FetchQueue.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.util.List;

public interface Fetch {
    Fetch enqueue(Request request, Func<Request> func, Func<Error> func2);

    Fetch getDownloads(Func<List<Download>> func);

    Fetch addListener(FetchListener listener);

    Fetch pause(int id);

    Fetch resume(int id);

    Fetch retry(int id);

    Fetch delete(int id);

    Fetch remove(int id);

    Fetch removeAll();

    class Impl {
        private static FetchConfiguration defaultConfiguration;

        public static void setDefaultInstanceConfiguration(FetchConfiguration configuration) {
            defaultConfiguration = configuration;
        }

        public static Fetch getInstance(FetchConfiguration configuration) {
            return FetchQueue.of(configuration != null ? configuration : defaultConfiguration);
        }
    }
}
