/*
 * Pairs a sales point id with a success flag; the empty constructor gives a null id and false.
 */
package net.jalraro.eorder2.eventitem;

public class SalesPointLocationPinStatus {

    public String salesPointId;
    public boolean success;

    public SalesPointLocationPinStatus(String salesPointId, boolean success){
        this.salesPointId = salesPointId;
        this.success = success;
    }

    public SalesPointLocationPinStatus(){

    }

}
