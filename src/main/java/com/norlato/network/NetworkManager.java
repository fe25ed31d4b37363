package com.norlato.network;

import java.io.IOException;

/**
 * An abstract class with a contract for executing HTTP requests.
 */
public abstract class NetworkManager {

    /**
     * @return A globally shared instance of the {@link NetworkManager}.
     */
    public static NetworkManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class delays building the shared OkHttpNetworkManager until getInstance first
     * runs. JVM class initialization builds it exactly once.
     */
    private static class InstanceHolder {

        public static NetworkManager instance = new OkHttpNetworkManager();
    }

    /**
     * Protected, so only subclasses construct instances. Everyone else goes through getInstance.
     */
    protected NetworkManager() { }

    /**
     * Execute an HTTP {@link Request} and return a raw, unparsed {@link NetworkResponse}. A body in a response is
     * only available through its {@link ResponseBody}. It is up to the caller of this method to parse or convert the
     * contents of the body, close the body when all data is read from it, and handle logic for an unsuccessful
     * response.
     * <p>
     * Callers should compare the status code to know if the response of the request was successful.
     *
     * @param request The {@link Request} to execute.
     * @return The returned {@link NetworkResponse}.
     * @throws IOException Throws an exception if the request could not be completed.
     */
    public abstract NetworkResponse execute(Request request) throws IOException;
}
