/*
 * Contract for objects that hold a settable extra text message.
 */
package net.jalraro.eorder2.exception;

public interface AdditionalMessageKeeper {

    public void setAdditionalMessage(String message);

    public String getAdditionalMessage();

}
