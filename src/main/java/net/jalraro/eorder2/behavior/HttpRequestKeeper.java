/*
 * Contract for holding one Apache HttpRequest that can be stored and read back.
 */
package net.jalraro.eorder2.behavior;

import org.apache.http.HttpRequest;

public interface HttpRequestKeeper {
    void setRequest(HttpRequest request);
    HttpRequest getRequest();
}
